/*
 * Reads and writes one SQLite table of reservations through a DatabaseHelper, taking the table
 * name and most column names from string resources, and fills a details panel from one row. Each
 * row stores its date and start time as separate year, month, day, hour and minute integers, with
 * the month counted from 0 as in Calendar; SQL filters rebuild a padded date text from them by
 * adding 1 to the month. A filter column splits the rows: some methods keep only rows equal to one
 * integer resource, others drop rows equal to a second one, and listForDay tests neither. Day
 * moves, copies and deletes call ReminderUpdater around their write.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import contacts.NameList;

import app.reservations.cache.ActivityBanner;
import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.DefaultValues;
import app.reservations.cache.EventLogger;
import app.reservations.cache.LocationTask;
import app.reservations.cache.ReservationRecord;
import app.reservations.cache.ReservationDataLoader;
import app.reservations.cache.SearchMode;
import app.reservations.cache.StringCodec;
import app.reservations.cache.SummaryBuilder;
import app.reservations.cache.TimeFilterHelper;

import alarms.ReminderScheduler;
import alarms.ReminderUpdater;

import booking.Booking;

import items.ItemEntry;

import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds only static methods and no fields, so there is no shared state between calls; every method
 * receives the Context that resolves resource names and the DatabaseHelper whose database it
 * queries.
 */
public abstract class ReservationDb {

    /**
     * Moves every row of the source day whose filter column holds the day value to the target day.
     * The first ReminderUpdater call runs while the rows still carry the source date, and the
     * second runs after the update, when they carry the target date, so each call is made against
     * the rows as they stand on the date it is given.
     */
    public static void moveDay(Context context, DatabaseHelper db, int sourceYear, int sourceMonth, int sourceDay, int targetYear, int targetMonth, int targetDay)
    {
        String tableName = context.getResources().getString(2131689694);
        String whereClause = context.getResources().getString(2131689872)     + " = ? AND " +
                context.getResources().getString(2131689874) + " = ? AND " +
                context.getResources().getString(2131689862) + " = ? AND " +
                context.getResources().getString(2131689853) + " = ? " ;
        // Arguments follow the order of the where clause: the day value, then year, month and day.
        // The month uses Calendar numbering, so the third month of the year is passed as 2.
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361796), ""+sourceYear, ""+sourceMonth, ""+sourceDay};
        final ContentValues values = new ContentValues();
        // Only the three date columns go into the update, so a moved row keeps its start hour and
        // minute and every other field.
        values.put(context.getResources().getString(2131689874), targetYear);
        values.put(context.getResources().getString(2131689862), targetMonth);
        values.put(context.getResources().getString(2131689853), targetDay);
        // delete/update alarms
        ReminderUpdater.updateReminders(sourceYear, sourceMonth, sourceDay, 2, context, db);
        // update reservations
        db.getWritableDatabase().update(tableName, values, whereClause, whereArgs);
        // update/add alarms
        ReminderUpdater.updateReminders(targetYear, targetMonth, targetDay, 1, context, db);
    }

    /**
     * Turns a comma-separated id list into an ArrayList of Long. Null or blank input gives an
     * empty list. Each piece must parse exactly as cut, so in "3, 4,-1,x" the piece " 4" fails
     * because of its space and is dropped along with -1 and x, giving [3]. Duplicates are kept, in
     * input order.
     */
    public static ArrayList parseIdList(String memberIdsString) {
        ArrayList memberIds = new ArrayList();
        if(memberIdsString==null) return memberIds;
        if(memberIdsString.trim().length()>0) {
            for (String memberId : memberIdsString.trim().split(",")) {
                try {
                    // Entries of -1 are skipped, so a list holding only -1 yields an empty list,
                    // the same as blank input.
                    if(Long.parseLong(memberId)!=-1) memberIds.add(Long.parseLong(memberId));
                }
                catch (Exception e) {
                    // ignore format error
                }
            }
        }
        return memberIds;
    }

    /**
     * Builds summary text for a service+people list
     * @param items service items string
     * @param context associated context
     * @param db associated data access object
     * @return summary ContentValues containing Summary text and total service price
     */
    public static ContentValues buildSummary(String items, Context context, DatabaseHelper db)
    {
        // Build summary
        ContentValues summary = new ContentValues();
        // Both keys are set first, so an empty or unusable item list still returns them, with
        // empty text and a total of 0.
        summary.put("txt", "");
        summary.put("tot", new Double(0));
        // Each item carries a service id, a people count and an optional custom price, as parsed
        // by parseItems.
        ArrayList serviceEntries = parseItems(items);

        String txtSummary = "";
        int totalTime=0;
        double totalPrice=0;
        boolean addedService=false;
        for(int i=0;i<serviceEntries.size();i++) {
            // Each service is looked up by its id; a null or empty result skips that item
            // entirely, adding neither text nor price nor time.
            ContentValues serviceSummary = SummaryBuilder.summarize(((ItemEntry)serviceEntries.get(i)).getId(),context,db);
            if(serviceSummary==null) continue;
            if(serviceSummary.size()==0) continue;
            // Service texts are joined with newlines, with no newline before the first one.
            if(!txtSummary.isEmpty()) txtSummary += "\n";
            txtSummary += serviceSummary.getAsString(context.getResources().getString(2131689888));
            // A custom price of -1 means none was given, so the price from the service summary is
            // used instead. Example: item 5 with custom price 12.5 and item 6 with -1 whose
            // summary price is 8 give a total of 20.5.
            totalPrice += ((ItemEntry)serviceEntries.get(i)).getPrice()!=-1 ? ((ItemEntry)serviceEntries.get(i)).getPrice() : serviceSummary.getAsDouble(context.getResources().getString(2131689890));
            // Durations of all shown services are summed here and later passed as one value to
            // formatDuration.
            totalTime += serviceSummary.getAsInteger(context.getResources().getString(2131689885));
            addedService=true;
        }
        // The footer is added only when at least one service produced text, so a list of unknown
        // ids yields empty text and a total of 0.
        if(addedService==true) {
            txtSummary += "\n ( ";
            txtSummary += DateFormatter.formatDuration(context,totalTime);
            // The currency setting is read on every call; only its first token is shown.
            String strCurrency = DatabaseInitializer.getValue(context,context.getResources().getString(2131689578));
            // Splitting on comma or space after trimming keeps the first token: a setting of "USD,
            // dollar" becomes " USD", the leading space separating it from the number.
            strCurrency = " "+strCurrency.trim().split("[,\\ ]")[0];
            // Two decimals are printed only when the total has a fractional part: 12.5 prints as
            // 12.50 and 20.0 as 20. String.format uses the default locale, so the decimal
            // separator follows it.
            if((totalPrice%1.00)!=0.00) txtSummary += " / " + String.format("%.2f", totalPrice) + strCurrency;
            else txtSummary += " / " + String.format("%.0f", totalPrice) + strCurrency;
            txtSummary += " )";
        }
        // Callers read the text under "txt" and the price sum as a Double under "tot"; showDetails
        // uses only the text.
        summary.put("txt", txtSummary);
        summary.put("tot", new Double(totalPrice));
        return summary;
    }

    /**
     * Parses a list of service+people items to an arraylist of individual items
     * @param encodedItems service+people items
     * @return ArrayList of individual items
     */
    public static ArrayList parseItems(String encodedItems)
    {
        ArrayList arrItems = new ArrayList();
        // Items are comma-separated, each written as id:people:price. Example:
        // "7:2:15.5,8:1,x:3,9" gives entries (7,2,15.5) and (8,1,-1); "x:3" parses no id and "9"
        // has a single field, so both are dropped. An empty string splits into one empty item and
        // gives an empty list.
        String[] items = encodedItems.split(",");
        int i=0;
        for (String item : items) {
            String[] fields = item.split(":");
            // An item needs at least an id and a people field; the price field is optional.
            if (fields.length>=2) {
                long idService = -1;
                int people = 0;
                double customPrice=-1;
                // Each field is parsed on its own, so a bad people or price value falls back to 0
                // or -1 without losing the item.
                try {
                    idService = Long.parseLong(fields[0]);
                }
                catch (Exception e) {
                }
                try {
                    people = Integer.parseInt(fields[1]);
                }
                catch (Exception e) {
                }
                // With only two fields, fields[2] throws ArrayIndexOutOfBoundsException, which is
                // caught here, and the price stays -1, meaning no custom price.
                try {
                    customPrice = Double.parseDouble(fields[2]);
                }
                catch (Exception e) {
                }
                // Only positive ids are kept, which also drops items whose id failed to parse and
                // stayed at -1.
                if (idService > 0) {
                    // Inserting at i, which always equals the current list size, appends items in
                    // input order.
                    arrItems.add(i, new ItemEntry(idService, people, customPrice));
                    i += 1;
                }
            }
        }
        return arrItems;
    }

    /**
     * fill details view
     * @param id ride id
     * @param activity associated activity
     * @param db associated data access object
     * @param bFutureTense if from future (else past)
     */
    public static void showDetails(final long id, final Activity activity, final DatabaseHelper db, boolean bFutureTense) {

        // clean fields
        ((TextView) activity.findViewById(2131296651)).setText("");
        ((TextView) activity.findViewById(2131296645)).setText("");
        ((TextView) activity.findViewById(2131296641)).setText("");
        ((TextView) activity.findViewById(2131296664)).setText("");
        ((TextView) activity.findViewById(2131296666)).setText("");
        ((TextView) activity.findViewById(2131296667)).setText("");
        // get ride
        final ContentValues row = loadById(id, activity, db);
        // The six text views were cleared before this lookup, so a missing row leaves them empty
        // instead of keeping values from an earlier call.
        if (row == null) return;
        // get members
        ContentValues memberRow = new ContentValues();
        String strClient="";
        // Members come from the row's comma-separated member-id column; ids that fail to parse or
        // equal -1 are skipped by parseIdList.
        ArrayList memberIds = parseIdList(row.getAsString(activity.getResources().getString(2131689864)));
        Iterator<Long> it = memberIds.iterator();
        while (it.hasNext()) {
            Long memberId = it.next();
            // Each member is loaded by id through ReservationDataLoader; a missing member is
            // skipped and adds no line.
            memberRow = ReservationDataLoader.queryRideValues(memberId, activity, db);
            if (memberRow == null) continue;
            if(strClient.length() > 0) strClient += "\n"; // next row
            // Each member becomes one line: two name values joined by a space, then a slash and a
            // third value. The text view is set after every member, so it ends up holding all
            // lines.
            strClient += memberRow.getAsString(activity.getResources().getString(2131689916)) + " " + memberRow.getAsString(activity.getResources().getString(2131689913));
            strClient += " / " + memberRow.getAsString(activity.getResources().getString(2131689917));
            ((TextView)activity.findViewById(2131296641)).setText(strClient);
        }

        // The duration is computed by minutesBetween from the start hour and minute and two
        // further stored integers, then formatted for display; it is only shown further down,
        // after the group check.
        String strTime = DateFormatter.formatDuration(activity, DateFormatter.minutesBetween(row.getAsInteger(activity.getResources().getString(2131689858)),row.getAsInteger(activity.getResources().getString(2131689861)),row.getAsInteger(activity.getResources().getString(2131689855)),row.getAsInteger(activity.getResources().getString(2131689856))));
        ((TextView) activity.findViewById(2131296666)).setText(row.getAsString(activity.getResources().getString(2131689863)));
        ((TextView) activity.findViewById(2131296667)).setText(row.getAsString(activity.getResources().getString(2131689865)));
        // get group
        int nGroupBackgroundColorId=-1;
        // The group row supplies the panel background. When it is missing the method returns here,
        // so the date, duration, summary, listeners, panel height, visibility and animation below
        // are all skipped, while the member and text fields set above remain.
        final ContentValues groupRow = DefaultValues.loadValues(row.getAsLong(activity.getResources().getString(2131689857)),activity,db);
        if (groupRow == null) return;
        // The stored colour code is mapped by DefaultValues to a drawable resource before it is
        // applied.
        nGroupBackgroundColorId = DefaultValues.getBackgroundRes(activity, groupRow.getAsInteger(activity.getResources().getString(2131689876)));
        ((LinearLayout) activity.findViewById(2131296636)).setBackgroundResource(nGroupBackgroundColorId);
        ((LinearLayout) activity.findViewById(2131296636)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshBanner(activity);
            }
        });

        // day
        Calendar ride = Calendar.getInstance();
        // Seconds are zeroed, and the five-field set then supplies date, hour and minute;
        // milliseconds stay from the current instant, but only date, day-name and time texts are
        // taken from this Calendar.
        ride.set(Calendar.SECOND, 0);
        ride.set(row.getAsInteger(activity.getResources().getString(2131689874)),row.getAsInteger(activity.getResources().getString(2131689862)),row.getAsInteger(activity.getResources().getString(2131689853)),row.getAsInteger(activity.getResources().getString(2131689858)),row.getAsInteger(activity.getResources().getString(2131689861)));
        // The day text has three lines: the formatted date, the day name and the start time.
        String strDay = DateFormatter.formatDate(activity, ride);
        strDay += "\n"+DateFormatter.formatDayName(activity,ride);
        strDay += "\n"+DateFormatter.formatTime(activity,row.getAsInteger(activity.getResources().getString(2131689858)),row.getAsInteger(activity.getResources().getString(2131689861)));
        ((TextView)activity.findViewById(2131296651)).setText(strDay);
        ((TextView)activity.findViewById(2131296651)).setTextColor(bFutureTense==true ? 0xFFF0FF00 : 0xFFFFFFFF);

        ((TextView)activity.findViewById(2131296645)).setText(strTime);

        // build summary
        String summary = (row.getAsString(activity.getString(2131689871)));
        // The stored item string goes through buildSummary; only its text is used here.
        ContentValues summaryRow = ReservationDb.buildSummary(summary,activity,db);
        String strSummary="";
        if (summaryRow!=null) if (summaryRow.containsKey("txt")) strSummary = summaryRow.getAsString("txt");
        // The summary view is shown only when the stored item string and the built text are both
        // non-empty, and removed from layout otherwise, so a list of unknown service ids hides it
        // as well.
        if ( !row.getAsString(activity.getResources().getString(2131689871)).isEmpty() && !strSummary.isEmpty()) {
            ((TextView) activity.findViewById(2131296664)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(2131296664)).setText(strSummary);
        } else ((TextView) activity.findViewById(2131296664)).setVisibility(View.GONE);

        // set onclick listeners
        if (activity instanceof MapMainOSMAct) {
            // Only on the map screen does this button open the appointment menu for the shown id.
            activity.findViewById(2131296826).setOnClickListener(view -> onMapClick(activity, id, view));
        }
        if (activity instanceof CsAppMl21Activity) {
            // new Handler() binds to the calling thread's Looper, so this branch needs a thread
            // that has one, such as the UI thread.
            Handler handler = new Handler();
            CsAppMl21Activity mainActivity = (CsAppMl21Activity) activity;
            // reuse the running location task, else start a new one
            if (mainActivity.getLocationTask() != null) {
                // An existing location task is pointed at this id and text view, so repeated calls
                // keep one task; only when none exists is a new one created and stored on the
                // activity.
                mainActivity.getLocationTask().refresh(activity, db, handler, null, (TextView) activity.findViewById(2131297014), id, false);
            } else {
                mainActivity.setLocationTask(new LocationTask(activity, db, handler, null, (TextView) activity.findViewById(2131297014), id, false));
            }
        }

        // The layout params are read, changed and set back, so the new height takes effect on the
        // container.
        ViewGroup.LayoutParams params = ((LinearLayout)activity.findViewById(2131296824)).getLayoutParams();
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;

        // The container height comes from a dimension resource, already converted to pixels for
        // the current screen.
        params.height = activity.getResources().getDimensionPixelSize(2131165300);
        ((LinearLayout)activity.findViewById(2131296824)).setLayoutParams(params);
        ((LinearLayout) activity.findViewById(2131296824)).invalidate();
        activity.findViewById(2131296824).setVisibility(View.VISIBLE);

        // The scale-and-fade animation runs on the inner layout each time details are shown,
        // including repeated calls for other ids.
        Animation slide = AnimationUtils.loadAnimation(activity, R.anim.anim_scale_and_fade_t);
        ((LinearLayout)activity.findViewById(2131296825)).startAnimation(slide);

    } // end method showDetails

    /**
     * Updates the row with this _id using the given values. It returns true whatever number of
     * rows changed, including none, so the result does not show whether the id existed.
     */
    public static boolean updateById(long id, ContentValues values, Context context, DatabaseHelper db) {
        String tableName = context.getResources().getString(2131689694);
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] {""+id};
        SQLiteDatabase database = db.getWritableDatabase();
        database.update(tableName, values, whereClause, whereArgs);
        return true;
    }

    /**
     * Tells whether any reservation from today on still has a reminder firing more than 15 seconds
     * from now. Rows with the excluded filter value, or with both reminder columns at -1, are
     * dropped in SQL; for each remaining row the first reminder is tried, then the second, and the
     * first hit closes the cursor and returns true.
     */
    public static boolean hasUpcomingReservation(Context context, DatabaseHelper db) // has next ride scheduling
    {
        // The current time is read once, so every row is compared with the same instant.
        long filterTime = System.currentTimeMillis(); // now
        Calendar scheduleTime = Calendar.getInstance();
        scheduleTime.set(Calendar.SECOND, 0);

        String tableName = context.getString(2131689694);
        String[] columns = {context.getString(2131689845)
                ,context.getString(2131689874)
                ,context.getString(2131689862)
                ,context.getString(2131689853)
                ,context.getString(2131689858)
                ,context.getString(2131689861)
                ,context.getString(2131689872)
                ,context.getString(2131689847)
                ,context.getString(2131689848)
                ,context.getString(2131689884)
        };
        // Each row's fields are rebuilt into a text timestamp: the month gets 1 added, and every
        // part is padded to two digits by taking the last two characters of '0' plus the value.
        // Example: month 2, day 5, hour 9, minute 7 give "-03-05 09:07:00" after the year. The '-0
        // day' modifier leaves the value unchanged before it is compared with the start of the
        // current day.
        String whereClause = context.getString(2131689872) + " <> ?  AND ( " + context.getString(2131689848) + " <> ? OR " + context.getString(2131689884) + " <> ?  ) AND ( strftime('%Y-%m-%d %H:%M:%S', " + context.getResources().getString(2131689874) + "||'-'||substr('0' || (" + context.getString(2131689862)+"+1), -2) ||'-'||substr('0' || (" + context.getString(2131689853)+"), -2)  ||' '||substr('0' || (" + context.getString(2131689858) +"), -2)  ||':'||substr('0' || (" + context.getString(2131689861) +"), -2)  ||':'||'00', '-0 day' ) >= DATETIME('now', 'start of day') )";
        // The three arguments fill the excluded filter value and the -1 that each reminder column
        // is tested against.
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361794),"-1","-1"};
        SQLiteDatabase database = db.getWritableDatabase();
        // The query has no ORDER BY, so the search stops at the first qualifying row in whatever
        // order SQLite returns.
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    // Repeats the SQL test that at least one reminder column is set before any
                    // time is computed.
                    if(cursor.getLong(cursor.getColumnIndex(context.getString(2131689848))) != -1 || cursor.getLong(cursor.getColumnIndex(context.getString(2131689884))) != -1) {
                        // The row's date and start time are set on a reused Calendar, and seconds
                        // are zeroed so due times fall on the minute.
                        scheduleTime.set(cursor.getInt(cursor.getColumnIndex(context.getString(2131689874))), cursor.getInt(cursor.getColumnIndex(context.getString(2131689862))), cursor.getInt(cursor.getColumnIndex(context.getString(2131689853))), cursor.getInt(cursor.getColumnIndex(context.getString(2131689858))), cursor.getInt(cursor.getColumnIndex(context.getString(2131689861))));
                        scheduleTime.set(Calendar.SECOND, 0);
                        long dueTime = scheduleTime.getTimeInMillis();
                        // TimeFilterHelper turns the first reminder code and the due time into the
                        // moment that reminder fires.
                        long fireTime = TimeFilterHelper.computeFilterTime(cursor.getInt(cursor.getColumnIndex(context.getString(2131689848))), dueTime);
                        // A reminder counts only if it fires more than 15 seconds after the
                        // instant read at the start; one firing 10 seconds from now does not.
                        if(fireTime > filterTime + 15 * 1000) {
                            cursor.close();
                            return true;
                        } else {
                            // The second reminder is tried only when the first was not far enough
                            // ahead.
                            fireTime = TimeFilterHelper.computeFilterTime(cursor.getInt(cursor.getColumnIndex(context.getString(2131689884))), dueTime);
                            if(fireTime > filterTime + 15 * 1000) {
                                cursor.close();
                                return true;
                            }
                        }
                    }
                } while(cursor.moveToNext());
            } // moveToFirst
        } else { return false; }
        if (cursor!=null) cursor.close();
        return false;
    } // end method

    /**
     * Shifts the given Calendar back by the offset a reminder code names and returns its time in
     * milliseconds. The Calendar passed in is changed, so a caller must reset it before reusing
     * it. Codes 1 to 6 subtract 5, 15, 30, 60, 120 or 240 minutes; codes 7 to 10 move to the
     * previous day at a fixed hour.
     */
    private static long reminderTime(Calendar scheduleTime, int reminder) { // by <reminder> INTEGER
        // -1 means no reminder and returns 0, a time long past, so callers that compare with now
        // never schedule it.
        if (reminder==-1) return 0;
        scheduleTime.set(Calendar.SECOND, 0); scheduleTime.set(Calendar.MILLISECOND, 0);
        // A code outside 1 to 10, such as 0, matches no case and returns the due time itself with
        // seconds and milliseconds cleared.
        switch(reminder) {
            case 1:
                scheduleTime.add(Calendar.MINUTE, -5);
                break; // 5 minute before due time
            case 2:
                scheduleTime.add(Calendar.MINUTE, -15);
                break; // 15 minute before due time
            case 3:
                scheduleTime.add(Calendar.MINUTE, -30);
                break; // 30 minute before due time
            case 4:
                scheduleTime.add(Calendar.HOUR_OF_DAY, -1);
                break; // 60 minute before due time
            case 5:
                scheduleTime.add(Calendar.HOUR_OF_DAY, -2);
                break; // 120 minute before due time
            case 6:
                scheduleTime.add(Calendar.HOUR_OF_DAY, -4);
                break; // 240 minute before due time
            case 7:
                // Example: a due time of 10:30 with code 7 goes back one day and becomes 08:00 of
                // that previous day; codes 8, 9 and 10 do the same with 11:00, 16:00 and 19:00.
                scheduleTime.add(Calendar.DAY_OF_YEAR, -1);
                scheduleTime.set(Calendar.MINUTE, 0);
                scheduleTime.set(Calendar.HOUR_OF_DAY, 8);
                break; // 1.day 8:00am
            case 8:
                scheduleTime.add(Calendar.DAY_OF_YEAR, -1);
                scheduleTime.set(Calendar.MINUTE, 0);
                scheduleTime.set(Calendar.HOUR_OF_DAY, 11);
                break; // 1.day 11:00am
            case 9:
                scheduleTime.add(Calendar.DAY_OF_YEAR, -1);
                scheduleTime.set(Calendar.MINUTE, 0);
                scheduleTime.set(Calendar.HOUR_OF_DAY, 16);
                break; // 1.day 4:00pm
            case 10:
                scheduleTime.add(Calendar.DAY_OF_YEAR, -1);
                scheduleTime.set(Calendar.MINUTE, 0);
                scheduleTime.set(Calendar.HOUR_OF_DAY, 19);
                break; // 1.day 7:00pm
        }
        // Seconds and milliseconds are cleared again, so the returned time is on a whole minute
        // whichever case ran.
        scheduleTime.set(Calendar.SECOND, 0); scheduleTime.set(Calendar.MILLISECOND, 0);
        return scheduleTime.getTimeInMillis();
    }

    /**
     * Builds a bit set over the members in a comma-separated id list: bit 1 is set if any member
     * has a non-empty value in the column shown after the slash in showDetails, bit 2 if any has a
     * non-empty value in another member column. Example: one member with only the first value and
     * another with only the second give 3. Null or blank input gives 0.
     */
    public static int flagsFor(String ridersIDs, Context context, DatabaseHelper db)
    {
        int flags = 0;
        if (ridersIDs == null) return 0;
        if (ridersIDs.trim().length() > 0) {
            for (String riderId : ridersIDs.trim().split(",")) {
                try {
                    // Entries of -1 are skipped; every other id is parsed and its member loaded.
                    if(Long.parseLong(riderId)!=-1) {
                        ContentValues rider = ReservationDataLoader.queryRideValues(Long.parseLong(riderId), context, db);
                        // Missing or empty member rows add no bits.
                        if (rider == null) continue;
                        if (rider.size() == 0) continue;
                        // flags
                        if (!rider.getAsString(context.getResources().getString(2131689917)).isEmpty())
                            flags = flags | 1;
                        if (!rider.getAsString(context.getResources().getString(2131689909)).isEmpty())
                            flags = flags | 2;
                    }
                }
                catch (Exception e) {
                    // ignore format error
                }
            }
        }
        return flags;
    }

    /**
     * Deletes every row of the given day whose filter column holds the day value, with the month
     * counted from 0. ReminderUpdater is called first, while those rows still exist for that date.
     */
    public static void deleteDay(Context context, DatabaseHelper db, int year, int month, int day) {
        String tableName = context.getResources().getString(2131689694);
        String whereClause = context.getResources().getString(2131689872)     + " = ? AND " +
                context.getResources().getString(2131689874) + " = ? AND " +
                context.getResources().getString(2131689862) + " = ? AND " +
                context.getResources().getString(2131689853) + " = ? " ;
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361796), ""+year, ""+month, ""+day};
        // delete/update alarms
        ReminderUpdater.updateReminders(year, month, day, 2, context, db);
        // delete reservations
        SQLiteDatabase database = db.getWritableDatabase();
        // The delete uses the same clause and arguments as moveDay and copyDay, so it removes
        // exactly the rows those would move or copy.
        database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Deletes every row of the table. Any number of rows deleted, none included, is a success.
     */
    public static boolean deleteAll(Activity activity, DatabaseHelper db) {
        String tableName = activity.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        // The count returned by delete is never negative, so the method returns true unless delete
        // throws. Unlike deleteById, no event is logged here and reminders are not touched.
        int numrows = database.delete(tableName, null, null);
        return numrows>=0;
    }

    /**
     * Copies each matching row of the source day to the target day as a new row. The id column is
     * not copied, so the database assigns new ids. The filter column is copied, so the copies
     * match the same day queries at the target date. insertOrThrow stops the copy at the first
     * failed insert, and the reminder update below then does not run.
     */
    public static void copyDay(Context context, DatabaseHelper db, int sourceYear, int sourceMonth, int sourceDay, int targetYear, int targetMonth, int targetDay)
    {
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String whereClause = context.getResources().getString(2131689872)     + " = ? AND " +
                context.getResources().getString(2131689874) + " = ? AND " +
                context.getResources().getString(2131689862) + " = ? AND " +
                context.getResources().getString(2131689853) + " = ? " ;
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361796), ""+sourceYear, ""+sourceMonth, ""+sourceDay};
        String[] columns = {"*"};
        // One ContentValues is reused for every row and cleared at the start of each pass, so no
        // value from an earlier row carries into the next insert.
        ContentValues values = new ContentValues();
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    values.clear();
                    // The three date columns take the target day; hour, minute and the other
                    // listed fields are read from the source row.
                    values.put(context.getResources().getString(2131689874), targetYear);
                    values.put(context.getResources().getString(2131689862), targetMonth);
                    values.put(context.getResources().getString(2131689853), targetDay);
                    values.put(context.getResources().getString(2131689866), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689866))));
                    values.put(context.getResources().getString(2131689869), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689869))));
                    values.put(context.getResources().getString(2131689870), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689870))));
                    values.put(context.getResources().getString(2131689858), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))));
                    values.put(context.getResources().getString(2131689861), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
                    values.put(context.getResources().getString(2131689855), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689855))));
                    values.put(context.getResources().getString(2131689856), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689856))));
                    values.put(context.getResources().getString(2131689854), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689854))));
                    values.put(context.getResources().getString(2131689859), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(2131689859))));
                    values.put(context.getResources().getString(2131689860), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(2131689860))));
                    values.put(context.getResources().getString(2131689872), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689872))));
                    values.put(context.getResources().getString(2131689873), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689873))));
                    values.put(context.getResources().getString(2131689863), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689863))));
                    values.put(context.getResources().getString(2131689857), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689857))));
                    values.put(context.getResources().getString(2131689847), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689847))));
                    values.put(context.getResources().getString(2131689848), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689848))));
                    values.put(context.getResources().getString(2131689884), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689884))));
                    values.put(context.getResources().getString(2131689865), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689865))));
                    values.put(context.getResources().getString(2131689864), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689864))));
                    values.put(context.getResources().getString(2131689871), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689871))));

                    database.insertOrThrow(tableName, null, values);
                } while (cursor.moveToNext());
            }
        }
        // Reminders for the target day are updated once, after all copies have been inserted and
        // the cursor closed.
        if (cursor!=null) cursor.close();
        // add reminders
        ReminderUpdater.updateReminders(targetYear, targetMonth, targetDay, 1, context, db);
    }

    /**
     * Removes a member id from every reservation's member list. Rows that still list other members
     * are rewritten, rows left with none are deleted, and rows whose list is already empty are
     * left alone. Afterwards reminders are refreshed through ReminderScheduler and a change event
     * is logged.
     */
    public static void removeUserFromAll(long id, Activity activity, DatabaseHelper db) {
        String tableName = activity.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String[] columns = {activity.getResources().getString(2131689845)
                ,activity.getResources().getString(2131689864)};
        // A null clause and null arguments make the query read the id and member list of every row
        // in the table.
        String whereClause = null;
        String[] whereArgs = null;
        ArrayList<Long> rowsId = new ArrayList<Long>();

        final ContentValues values = new ContentValues();

        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    // The row id is kept so the rewrite or delete below can target this row by id.
                    Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(2131689845))));
                    ArrayList<Long> members = parseIdList(cursor.getString(cursor.getColumnIndex(activity.getResources().getString(2131689864))));
                    // continue in a do-while jumps to the moveToNext condition, so the loop still
                    // advances to the next row.
                    if(members.size()==0) continue; // no members!
                    // The id is boxed to Long, so contains and remove compare by value with the
                    // parsed Long entries.
                    if (members.contains(new Long(id))) { // remove member
                        // remove(Object) drops only the first match: removing 4 from "4,9,4"
                        // leaves [9,4].
                        members.remove(new Long(id));
                        if (members.size() > 0) {
                            String rideMembers = "";
                            // rebuild the member list of this row
                            Iterator<Long> it = members.iterator();
                            while (it.hasNext()) {
                                Long memberId = it.next();
                                // The remaining ids are joined with commas and no spaces; -1 and
                                // malformed entries, already dropped by parseIdList, are not
                                // written back. Example: removing 7 from "3,x,7" writes "3".
                                if (rideMembers.length() > 0) rideMembers += ",";
                                rideMembers += memberId;
                            }
                            values.clear();
                            values.put(activity.getResources().getString(2131689864), rideMembers);
                            // Each rewrite is written at once through updateById, one row per
                            // call, while the cursor is still open.
                            updateById(rowId, values, activity, db);
                        } else {// if not other member
                            // Rows whose only member was this id are collected and deleted after
                            // the scan.
                            rowsId.add(new Long(rowId));
                        }
                    }
                } while (cursor.moveToNext());
            } // moveToFirst
        } // !=null
        // The collected rows are deleted one by one by id after the cursor loop has finished.
        Iterator<Long> it = rowsId.iterator();
        while (it.hasNext()) {
            long rowId = (long) it.next();
            String strWhereClause = activity.getResources().getString(2131689845)+" = ?";
            String[] strWhereArgs = new String[] {""+rowId};
            database.delete(tableName, strWhereClause, strWhereArgs);
        }
        if (cursor!=null) cursor.close();
        // The reminder refresh runs only after all rewrites and deletes, and event code 2 is
        // logged last.
        new ReminderScheduler().refresh(activity,db);
        // add event
        new EventLogger().logEvent(activity, System.currentTimeMillis(), 2);
    } // update

    /**
     * Counterpart of removeUserFromAll for a newly created member: no reservation lists it yet,
     * so only the change event is logged, as after the other edits.
     */
    public static void addUser(long id, Activity activity, DatabaseHelper db) {
        new EventLogger().logEvent(activity, System.currentTimeMillis(), 2);
    }

    /**
     * Deletes the row with this _id and logs event code 2. It returns true whether or not a row
     * existed, and reminders are not updated here.
     */
    public static boolean deleteById(long id, Activity activity, DatabaseHelper db) {
        String tableName = activity.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] {""+id};
        database.delete(tableName, whereClause, whereArgs);
        // add event
        new EventLogger().logEvent(activity, System.currentTimeMillis(), 2);
        return true;
    }

    /**
     * Serialises every row to one tagged string each, in the order the id query returns them. Each
     * string is the header (first row only), the ride-open tag, the id and the equals tag, then 25
     * fields numbered 0 to 24 with each value run through StringCodec.encode, and finally the
     * ride-close tag. Returns null, not an empty list, when the table is empty or the query fails.
     */
    public static ArrayList exportAll(Context context, DatabaseHelper db)
    {
        int index = 0;
        ArrayList arr = new ArrayList();
        String tableName = context.getResources().getString(2131689694);
        final String headerValue = context.getResources().getString(2131689510);
        // Only ids are queried here; each full row is then read by loadById.
        String[] columns = {context.getResources().getString(2131689845)};
        SQLiteDatabase database = db.getWritableDatabase();
        Cursor cursor = database.query(tableName, columns, null, null, null, null, null, null);
        // The open and equals tags are the same resources that saveFromStrings matches when it
        // reads a field back.
        final String rowOpen   = context.getResources().getString(2131689724);
        final String rowClose  = context.getResources().getString(2131689736);
        final String rowEqual  = context.getResources().getString(2131689717);
        final String rideOpen  = context.getResources().getString(2131689704);
        final String rideClose = context.getResources().getString(2131689735);
        // the header goes only before the first ride
        String strHeader = context.getResources().getString(2131689725) + headerValue + context.getResources().getString(2131689737);
        if (cursor!=null && cursor.moveToFirst()) {
            do {
                Long idLong = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                // The header is non-empty only on the first pass, because it is cleared at the end
                // of each row.
                String strValues = strHeader + rideOpen + idLong + rowEqual;
                ContentValues row = loadById(idLong, context, db);
                ReservationRecord ride = new ReservationRecord(idLong, row);
                // Field layout: open tag, field number, equals tag, encoded value, close tag, the
                // same number, equals tag. Field numbers must match saveFromStrings, which maps 0
                // back to this same column, 3 to the year, 12 to the group and so on. Values
                // become text with ""+, so a null value is written as the text null.
                strValues+=rowOpen + "0" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689866))) + rowClose+"0"+rowEqual;
                strValues+=rowOpen + "1" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689869))) + rowClose+"1"+rowEqual;
                strValues+=rowOpen + "2" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsString (context.getResources().getString(2131689870))) + rowClose+"2"+rowEqual;
                // Fields 3 to 7 are the year, the month counted from 0, the day, the hour and the
                // minute.
                strValues+=rowOpen + "3" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689874))) + rowClose+"3"+rowEqual;
                strValues+=rowOpen + "4" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689862))) + rowClose+"4"+rowEqual;
                strValues+=rowOpen + "5" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689853))) + rowClose+"5"+rowEqual;
                strValues+=rowOpen + "6" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689858))) + rowClose+"6"+rowEqual;
                strValues+=rowOpen + "7" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689861))) + rowClose+"7"+rowEqual;
                strValues+=rowOpen + "8" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689854))) + rowClose+"8"+rowEqual;
                strValues+=rowOpen + "9" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689872))) + rowClose+"9"+rowEqual;
                strValues+=rowOpen +"10" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsString (context.getResources().getString(2131689873))) + rowClose+"10"+rowEqual;
                strValues+=rowOpen +"11" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsString (context.getResources().getString(2131689863))) + rowClose+"11"+rowEqual;
                strValues+=rowOpen +"12" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsLong  (context.getResources().getString(2131689857))) + rowClose+"12"+rowEqual;
                strValues+=rowOpen +"13" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689847))) + rowClose+"13"+rowEqual;
                strValues+=rowOpen +"14" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689848))) + rowClose+"14"+rowEqual;
                strValues+=rowOpen +"15" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsString  (context.getResources().getString(2131689865))) + rowClose+"15"+rowEqual;
                strValues+=rowOpen +"16" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger(context.getResources().getString(2131689884))) + rowClose+"16"+rowEqual;
                // Field 17 is the member-id list and field 18 the item list, both exported as
                // stored.
                strValues+=rowOpen +"17" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsString  (context.getResources().getString(2131689864))) + rowClose+"17"+rowEqual;
                strValues+=rowOpen +"18" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsString  (context.getResources().getString(2131689871)) ) + rowClose+"18"+rowEqual;
                strValues+=rowOpen +"19" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsDouble  (context.getResources().getString(2131689859)) ) + rowClose+"19"+rowEqual;
                strValues+=rowOpen +"20" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsDouble  (context.getResources().getString(2131689860)) ) + rowClose+"20"+rowEqual;
                strValues+=rowOpen +"21" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsLong  (context.getResources().getString(2131689868)) ) + rowClose+"21"+rowEqual;
                strValues+=rowOpen +"22" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsLong  (context.getResources().getString(2131689867)) ) + rowClose+"22"+rowEqual;
                strValues+=rowOpen +"23" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger  (context.getResources().getString(2131689855)) ) + rowClose+"23"+rowEqual;
                strValues+=rowOpen +"24" + rowEqual+ StringCodec.encode(""+ride.getValues().getAsInteger  (context.getResources().getString(2131689856)) ) + rowClose+"24"+rowEqual;
                strValues+=rideClose;
                // Adding at index, which equals the list size, appends the row string.
                arr.add(index,strValues); index+=1;
                strHeader = "";
            } while (cursor.moveToNext());
        } else arr = null;
        if (cursor!=null) cursor.close();
        return arr;
    }

    /**
     * Loads one row by id into ContentValues keyed by the resource column names, or returns null
     * when no row matches. The id column itself is not put; date and time parts are read as ints,
     * the two location values as doubles, the group and two other columns as longs, and the rest
     * as text.
     */
    public static ContentValues loadById(long id, Context context, DatabaseHelper db) {
        ContentValues row = new ContentValues();
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String[] columns = {"*"};
        String whereClause = context.getResources().getString(2131689845)+" = ?";
        String[] whereArgs = new String[] {""+id};
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
        // Only the first matching row is read.
        if (cursor!=null && cursor.moveToFirst()) {
            row.put(context.getResources().getString(2131689866), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689866))));
            row.put(context.getResources().getString(2131689869), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689869))));
            row.put(context.getResources().getString(2131689870), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689870))));
            row.put(context.getResources().getString(2131689874), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))));
            row.put(context.getResources().getString(2131689862), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))));
            row.put(context.getResources().getString(2131689853), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))));
            row.put(context.getResources().getString(2131689858), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))));
            row.put(context.getResources().getString(2131689861), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
            row.put(context.getResources().getString(2131689855), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689855))));
            row.put(context.getResources().getString(2131689856), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689856))));
            row.put(context.getResources().getString(2131689854), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689854))));
            row.put(context.getResources().getString(2131689872), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689872))));
            row.put(context.getResources().getString(2131689873), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689873))));
            row.put(context.getResources().getString(2131689863), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689863))));
            row.put(context.getResources().getString(2131689857), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689857))));
            row.put(context.getResources().getString(2131689847), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689847))));
            row.put(context.getResources().getString(2131689848), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689848))));
            row.put(context.getResources().getString(2131689884), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689884))));
            row.put(context.getResources().getString(2131689865), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689865))));
            row.put(context.getResources().getString(2131689864), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689864))));
            row.put(context.getResources().getString(2131689871), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689871))));
            row.put(context.getResources().getString(2131689859), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(2131689859))));
            row.put(context.getResources().getString(2131689860), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(2131689860))));
            row.put(context.getResources().getString(2131689868), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689868))));
            row.put(context.getResources().getString(2131689867), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689867))));
            // The resource-id column is read as text.
            row.put(context.getResources().getString(R.string.db_column_appointment_resource_ids), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.db_column_appointment_resource_ids))));
        } else row = null;
        if (cursor!=null) cursor.close();
        return row;
    }

    /**
     * Builds the list of pending reminder alarms. Rows from today on that are not excluded and
     * have at least one reminder code set are read in date and time order; for each, both reminder
     * codes are turned into fire times by reminderTime, and each fire time more than one second
     * ahead becomes one ContentValues entry.
     */
    public static ArrayList buildAlarms(Context context, DatabaseHelper db)
    {
        int index = 0;
        ArrayList arr = new ArrayList();
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String[] columns = {context.getResources().getString(2131689845)
                ,context.getResources().getString(2131689874)
                ,context.getResources().getString(2131689862)
                ,context.getResources().getString(2131689853)
                ,context.getResources().getString(2131689858)
                ,context.getResources().getString(2131689861)
                ,context.getResources().getString(2131689872)
                ,context.getResources().getString(2131689848)
                ,context.getResources().getString(2131689884)
        };
        // Same date rebuild as in hasUpcomingReservation, but with a strict > against the start of
        // the current day, so a row starting exactly at 00:00 of that day is left out here while
        // hasUpcomingReservation keeps it.
        String whereClause = context.getResources().getString(2131689872) + " <> ?  AND ( " + context.getResources().getString(2131689848) + " <> ? OR " + context.getResources().getString(2131689884) + " <> ?  ) AND ( strftime('%Y-%m-%d %H:%M:%S', " + context.getResources().getString(2131689874) + "||'-'||substr('0' || (" + context.getResources().getString(2131689862)+"+1), -2) ||'-'||substr('0' || (" + context.getResources().getString(2131689853)+"), -2)  ||' '||substr('0' || (" + context.getResources().getString(2131689858) +"), -2)  ||':'||substr('0' || (" + context.getResources().getString(2131689861) +"), -2)  ||':'||'00', '-0 day' ) > DATETIME('now', 'start of day') )";
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361794),"-1","-1"};
        String groupBy = null;
        // Rows come sorted by due time, so each row's alarms follow that order; fire times across
        // rows need not be sorted, since a day-before code on a later row can fire before an
        // earlier row's 5-minute reminder.
        String orderBy = context.getResources().getString(2131689874) + "," + context.getResources().getString(2131689862) + "," + context.getResources().getString(2131689853) + "," + context.getResources().getString(2131689858) + "," + context.getResources().getString(2131689861);
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, groupBy, null, orderBy, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                // One Calendar is reused for every row; seconds and milliseconds are cleared here
                // and again after each set.
                Calendar scheduleTime = Calendar.getInstance();
                scheduleTime.set(Calendar.SECOND, 0); scheduleTime.set(Calendar.MILLISECOND, 0);
                long presentTime = System.currentTimeMillis();
                do {
                    Long ID=new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                    scheduleTime.set(cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
                    scheduleTime.set(Calendar.SECOND, 0); scheduleTime.set(Calendar.MILLISECOND, 0);
                    long dueTime = scheduleTime.getTimeInMillis();
                    // reminderTime moves scheduleTime back in place, which is why dueTime is saved
                    // before the call.
                    long fireTime = reminderTime(scheduleTime, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689848))));
                    // Fire times not more than one second ahead, including the 0 returned for code
                    // -1, add no alarm.
                    if(fireTime > presentTime + 1000) {
                        ContentValues cv = new ContentValues();
                        // Each alarm holds the row id, the reminder index (0 for the first column,
                        // 1 for the second), the fire time in milliseconds and 0L in a fourth
                        // column.
                        cv.put(context.getString(2131689850), ID);
                        cv.put(context.getString(2131689852), 0);
                        cv.put(context.getString(2131689851), fireTime);
                        cv.put(context.getString(2131689849), 0L);
                        arr.add(index, cv); index += 1;
                    }
                    // reminder2
                    scheduleTime.setTimeInMillis(dueTime);
                    fireTime = reminderTime(scheduleTime, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689884))));
                    if(fireTime > presentTime + 1000) {
                        ContentValues cv = new ContentValues();
                        cv.put(context.getString(2131689850), ID);
                        cv.put(context.getString(2131689852), 1);
                        cv.put(context.getString(2131689851), fireTime);
                        cv.put(context.getString(2131689849), 0L);
                        arr.add(index, cv); index += 1;
                    }
                } while (cursor.moveToNext());
            } // moveToFirst
        } // !=null
        if (cursor!=null) cursor.close();
        return arr;
    } // end method

    /**
     * Returns a row's location under the keys lat and lng. The row's own two values are used
     * unless both are -1; then members are tried in list order and the first whose two values are
     * both not -1 is used. If no member qualifies, the values of the last member read are
     * returned, or -1 and -1 when none was read.
     */
    public static ContentValues getLocation(long rideId, Context context, DatabaseHelper db)
    {
        ContentValues location = new ContentValues();
        ContentValues memberRow = new ContentValues();

        ContentValues row = loadById(rideId,context,db); // get reservation row
        // check location in reservation fields
        double latitude  = row.getAsDouble(context.getResources().getString(2131689859));
        double longitude = row.getAsDouble(context.getResources().getString(2131689860));
        // Only both values at -1 trigger the member lookup; a row with just one of them at -1
        // returns its values as stored.
        if(latitude==-1 && longitude==-1) {
            // get location from users
            ArrayList<Long> memberIds = parseIdList(row.getAsString(context.getResources().getString(2131689864)));
            Iterator<Long> it = memberIds.iterator();
            while (it.hasNext()) {
                Long memberId = it.next();
                memberRow = ReservationDataLoader.queryRideValues(memberId, context, db);
                if (memberRow == null) continue;
                if(memberRow.size()==0) continue;
                latitude  = memberRow.getAsDouble(context.getResources().getString(2131689911));
                longitude = memberRow.getAsDouble(context.getResources().getString(2131689912));
                // A member with either value at -1 is passed over, but its values stay in the
                // variables until a later member overwrites them.
                if(latitude==-1 || longitude==-1) continue;
                break;
            }
        }
        location.put("lat",latitude); location.put("lng",longitude);
        return location;
    }

    /**
     * Lists rows whose filter column differs from the excluded value and whose date lies from the
     * day of from to the day of to, both inclusive, in date and start-time order. Only the date
     * counts, so any from within a day covers that whole day. Each row becomes a ReservationRecord
     * with its date, time, text, group, reminder, location and other columns.
     */
    public static ArrayList listBetween(Context context, DatabaseHelper db, long from, long to)
    {
        int index=0;
        ArrayList arrRides = new ArrayList();
        final String tableName = context.getResources().getString(2131689694);
        final SQLiteDatabase database = db.getWritableDatabase();
        final String[] columns = {"*"};
        // -1 means no lower bound and becomes 0, the epoch; -1 for to is replaced by the constant
        // on the next line.
        if(from == -1) from = 0;
        if(to   == -1) to = 67092816972922L;
        // The bounds are milliseconds; integer division by 1000 in SQL gives seconds, and
        // 'unixepoch','localtime' turns them into the local date text that the rebuilt row date is
        // compared with. Both bounds are written into the SQL as numbers, so only the excluded
        // value is bound as an argument.
        String whereClause = context.getResources().getString(2131689872) + " <> ?  AND strftime('%Y-%m-%d', "
                + context.getResources().getString(2131689874) + "||'-'||substr('0' || ("
                + context.getResources().getString(2131689862) + "+1), -2) ||'-'||substr('0' || ("
                + context.getResources().getString(2131689853) + "), -2),  '-0 day' )  >= DATE( " + from
                + "/1000,'unixepoch','localtime')  AND strftime('%Y-%m-%d', "
                + context.getResources().getString(2131689874) + "||'-'||substr('0' || ("
                + context.getResources().getString(2131689862) + "+1), -2) ||'-'||substr('0' || ("
                + context.getResources().getString(2131689853) + "), -2),  '-0 day' )  <= DATE( " + to
                + "/1000,'unixepoch','localtime') ";
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361794)};
        String groupBy = null;
        // Rows sort by year, month, day, hour and minute, all ascending.
        String orderBy = context.getResources().getString(2131689874)  +","+
                         context.getResources().getString(2131689862) +","+
                         context.getResources().getString(2131689853)   +","+
                         context.getResources().getString(2131689858)  +","+
                         context.getResources().getString(2131689861);
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, groupBy, null, orderBy, null);
        if(cursor!=null) {
            if(cursor.moveToFirst()) {
                do {
                    Long ID=new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                    ContentValues row = new ContentValues();
                    row.put(context.getResources().getString(2131689874),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))));
                    row.put(context.getResources().getString(2131689862),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))));
                    row.put(context.getResources().getString(2131689853),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))));
                    row.put(context.getResources().getString(2131689858),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))));
                    row.put(context.getResources().getString(2131689861),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
                    row.put(context.getResources().getString(2131689855),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689855))));
                    row.put(context.getResources().getString(2131689856),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689856))));
                    row.put(context.getResources().getString(2131689872),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689872))));
                    row.put(context.getResources().getString(2131689854),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689854))));
                    row.put(context.getResources().getString(2131689873),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689873))));
                    row.put(context.getResources().getString(2131689863),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689863))));
                    row.put(context.getResources().getString(2131689857),cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689857))));
                    row.put(context.getResources().getString(2131689847),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689847))));
                    row.put(context.getResources().getString(2131689848),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689848))));
                    row.put(context.getResources().getString(2131689884),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689884))));
                    row.put(context.getResources().getString(2131689865),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689865))));
                    row.put(context.getResources().getString(2131689864),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689864))));
                    row.put(context.getResources().getString(2131689859), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(2131689859))));
                    row.put(context.getResources().getString(2131689860), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(2131689860))));
                    row.put(context.getResources().getString(2131689868), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689868))));
                    row.put(context.getResources().getString(2131689867), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689867))));
                    row.put(context.getResources().getString(2131689866), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689866))));
                    row.put(context.getResources().getString(2131689869), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689869))));
                    row.put(context.getResources().getString(2131689870), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689870))));
                    ReservationRecord ride = new ReservationRecord(ID,row);
                    arrRides.add(index,ride); index+=1;
                } while(cursor.moveToNext());
            }
        }
        if(cursor!=null) cursor.close();
        return arrRides;
    } // end method listBetween

    /**
     * Lists the rows on one day, month counted from 0, as ReservationRecords. This query applies
     * no filter-column test. When the day is today, only rows starting at or after the current
     * minute are kept.
     */
    public static ArrayList listForDay(int year, int month, int day, Context context, DatabaseHelper db)
    {
        int index=0;
        Calendar scheduleTime = Calendar.getInstance();
        int h = scheduleTime.get(Calendar.HOUR_OF_DAY);
        int m = scheduleTime.get(Calendar.MINUTE);
        int currentYear = scheduleTime.get(Calendar.YEAR);
        // Whether the day is today is decided from the device clock at the moment of the call.
        boolean currentDate = (currentYear == year && scheduleTime.get(Calendar.MONTH) == month && scheduleTime.get(Calendar.DAY_OF_MONTH) == day);
        scheduleTime.set(Calendar.SECOND, 1);  scheduleTime.set(Calendar.MINUTE, 0);  scheduleTime.set(Calendar.HOUR_OF_DAY, 0);
        scheduleTime.set(Calendar.YEAR, year); scheduleTime.set(Calendar.MONTH, month);scheduleTime.set(Calendar.DAY_OF_MONTH, day);
        // get all rides for <day>
        ArrayList arrRides = new ArrayList();
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String[] columns = {"*"};
        String whereClause =  context.getResources().getString(2131689874)  + " = ? AND "
                            + context.getResources().getString(2131689862) + " = ? AND "
                            + context.getResources().getString(2131689853)   + " = ?";
        String[] whereArgs = new String[] {""+year, ""+month, ""+day};
        String groupBy = null;
        // Only the minute column carries DESC, so rows sort by hour ascending and by minute
        // descending within an hour: 9:45, 9:10, 10:30, 10:05.
        String orderBy = context.getResources().getString(2131689874)  +","+
                         context.getResources().getString(2131689862) +","+
                         context.getResources().getString(2131689853)   +","+
                         context.getResources().getString(2131689858)  +","+
                         context.getResources().getString(2131689861)+" DESC";
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, groupBy, null, orderBy,null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    // Start time in minutes since midnight. Example: at 14:20 the threshold is
                    // 860, so a 14:20 row (860) is kept and a 14:19 row (859) is dropped.
                    int rideMinutes = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858)))*60+cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861)));
                    if (currentDate == false || rideMinutes>=h*60+m) { // if current day only future rides
                        Long ID=new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                        ContentValues row = new ContentValues();
                        row.put(context.getResources().getString(2131689866),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689866))));
                        row.put(context.getResources().getString(2131689869),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689869))));
                        row.put(context.getResources().getString(2131689870),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689870))));
                        row.put(context.getResources().getString(2131689874),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))));
                        row.put(context.getResources().getString(2131689862),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))));
                        row.put(context.getResources().getString(2131689853),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))));
                        row.put(context.getResources().getString(2131689858),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))));
                        row.put(context.getResources().getString(2131689861),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
                        row.put(context.getResources().getString(2131689855),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689855))));
                        row.put(context.getResources().getString(2131689856),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689856))));
                        row.put(context.getResources().getString(2131689854),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689854))));
                        row.put(context.getResources().getString(2131689872),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689872))));
                        row.put(context.getResources().getString(2131689873),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689873))));
                        row.put(context.getResources().getString(2131689863),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689863))));
                        row.put(context.getResources().getString(2131689857),cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689857))));
                        row.put(context.getResources().getString(2131689847),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689847))));
                        row.put(context.getResources().getString(2131689848),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689848))));
                        row.put(context.getResources().getString(2131689884),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689884))));
                        row.put(context.getResources().getString(2131689865),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689865))));
                        row.put(context.getResources().getString(2131689864),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689864))));
                        row.put(context.getResources().getString(2131689859), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(2131689859))));
                        row.put(context.getResources().getString(2131689860), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(2131689860))));
                        ReservationRecord ride = new ReservationRecord(ID.longValue(),row);
                        // Rows are appended in cursor order, so the minute-descending sort carries
                        // over to the result.
                        arrRides.add(index,ride); index += 1;
                    }
                } while (cursor.moveToNext());
            }
        }
        if(cursor!=null) cursor.close();
        return arrRides;
    }

    /**
     * Rows whose filter column equals the value the day methods use, within a date range handled
     * as in listBetween. Only the id, date and time are loaded.
     */
    public static ArrayList listForUserRange(Context context, DatabaseHelper db, long start, long end)
    {
        int index = 0;
        ContentValues row;
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        // The filter column is selected for the query but not put into the records.
        String[] columns = {context.getString(2131689845), context.getString(2131689872), context.getString(2131689874), context.getString(2131689862), context.getString(2131689853), context.getString(2131689858), context.getString(2131689861)};
        if(start == -1) start = 0;
        if(end   == -1) end = 67092816972922L;
        String whereClause = context.getResources().getString(2131689872) + " = ?  AND strftime('%Y-%m-%d', "
                + context.getResources().getString(2131689874) + "||'-'||substr('0' || ("
                + context.getResources().getString(2131689862) + "+1), -2) ||'-'||substr('0' || ("
                + context.getResources().getString(2131689853) + "), -2),  '-0 day' )  >= DATE( " + start
                + "/1000,'unixepoch','localtime')  AND strftime('%Y-%m-%d', "
                + context.getResources().getString(2131689874) + "||'-'||substr('0' || ("
                + context.getResources().getString(2131689862) + "+1), -2) ||'-'||substr('0' || ("
                + context.getResources().getString(2131689853) + "), -2),  '-0 day' )  <= DATE( " + end
                + "/1000,'unixepoch','localtime') ";
        // Only the day value is bound; start and end are written into the SQL text as numbers.
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361796)};
        String groupBy = null;
        String orderBy = context.getResources().getString(2131689874)  +","+
                         context.getResources().getString(2131689862) +","+
                         context.getResources().getString(2131689853)   +","+
                         context.getResources().getString(2131689858)  +","+
                         context.getResources().getString(2131689861);
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, groupBy, null, orderBy, null);
        ArrayList arrRides = new ArrayList();
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    Long ID=new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                    row = new ContentValues();
                    row.put(context.getResources().getString(2131689874),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))));
                    row.put(context.getResources().getString(2131689862),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))));
                    row.put(context.getResources().getString(2131689853),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))));
                    row.put(context.getResources().getString(2131689858),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))));
                    row.put(context.getResources().getString(2131689861),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
                    ReservationRecord ride = new ReservationRecord(ID,row); arrRides.add(index,ride); index+=1;
                } while (cursor.moveToNext());
            }
        }
        if (cursor!=null) cursor.close();
        return arrRides;
    }

    /**
     * Lists reservations from today on that are not excluded by the filter column, in date, time
     * and final-sort-column order. SQL keeps dates from one day before the current date, and a
     * Java check on each row then drops anything before today.
     */
    public static ArrayList listUpcoming(Context context, DatabaseHelper db){
        int index = 0;
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        ArrayList arr = new ArrayList();
        String[] columns = {context.getResources().getString(2131689845)
                ,context.getResources().getString(2131689874)
                ,context.getResources().getString(2131689862)
                ,context.getResources().getString(2131689853)
                ,context.getResources().getString(2131689858)
                ,context.getResources().getString(2131689861)
                ,context.getResources().getString(2131689855)
                ,context.getResources().getString(2131689856)
                ,context.getResources().getString(2131689872)
                ,context.getResources().getString(2131689854)
                ,context.getResources().getString(2131689857)
                ,context.getResources().getString(2131689873)
                ,context.getResources().getString(2131689864)
        };
        String whereClause = context.getResources().getString(2131689872)+" <> ?  AND ( strftime('%Y-%m-%d', "
                + context.getResources().getString(2131689874) + "||'-'||substr('0' || ("
                + context.getResources().getString(2131689862) + "+1), -2) ||'-'||substr('0' || ("
                + context.getResources().getString(2131689853) + "), -2),  '-0 day' ) >=  DATE('now', '-1 day') )";
        String[] selectionArgs = new String[] {""+context.getResources().getInteger(2131361794)};
        String groupBy = null;
        String orderBy = context.getResources().getString(2131689874)    + "," +
                         context.getResources().getString(2131689862)   + "," +
                         context.getResources().getString(2131689853)     + "," +
                         context.getResources().getString(2131689858)    + "," +
                         context.getResources().getString(2131689861)  + "," +
                         context.getResources().getString(2131689854);
        Cursor cursor = database.query(tableName, columns, whereClause, selectionArgs, groupBy, null, orderBy, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                Calendar scheduleTime = Calendar.getInstance();
                // The Calendar is set to 00:01:00 today; dayMillis holds that instant as the
                // threshold for the Java check.
                scheduleTime.set(Calendar.SECOND, 0); scheduleTime.set(Calendar.MINUTE,1); scheduleTime.set(Calendar.HOUR_OF_DAY,0);
                long dayMillis = scheduleTime.getTimeInMillis();
                do {
                    Long ID=new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                    // Only year, month and day are replaced per row, so each row is compared at
                    // 00:01:00 with the same leftover milliseconds as the threshold; the test
                    // reduces to the row date being today or later.
                    scheduleTime.set(Calendar.YEAR      , cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))));
                    scheduleTime.set(Calendar.MONTH     , cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))));
                    scheduleTime.set(Calendar.DAY_OF_MONTH, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))));
                    if(scheduleTime.getTimeInMillis()>=dayMillis) { // from today on
                        ContentValues row = new ContentValues();
                        row.put(context.getResources().getString(2131689874),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))));
                        row.put(context.getResources().getString(2131689862),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))));
                        row.put(context.getResources().getString(2131689853),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))));
                        row.put(context.getResources().getString(2131689858),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))));
                        row.put(context.getResources().getString(2131689861),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
                        row.put(context.getResources().getString(2131689855),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689855))));
                        row.put(context.getResources().getString(2131689856),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689856))));
                        row.put(context.getResources().getString(2131689854),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689854))));
                        row.put(context.getResources().getString(2131689857),cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689857))));
                        // Unlike the other list methods, these rows also carry their own id
                        // column.
                        row.put(context.getResources().getString(2131689845),cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                        row.put(context.getResources().getString(2131689873),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689873))));
                        row.put(context.getResources().getString(2131689864),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689864))));
                        ReservationRecord ride = new ReservationRecord(ID.longValue(),row);
                        arr.add(index,ride); index += 1;
                    }
                } while (cursor.moveToNext());
            } // moveToFirst
        } // !=null
        if (cursor!=null) cursor.close();
        return arr;
    } // listUpcoming

    /**
     * Lists the rows of one day that are not excluded by the filter column, sorted by hour, minute
     * and then the final sort column, with both reminder codes and the member list included for
     * each row.
     */
    public static ArrayList listBySlot(Context context, DatabaseHelper db, int year, int month, int day)
    {
        int index=0;
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String[] columns = {context.getResources().getString(2131689845)
                ,context.getResources().getString(2131689873)
                ,context.getResources().getString(2131689874)
                ,context.getResources().getString(2131689862)
                ,context.getResources().getString(2131689853)
                ,context.getResources().getString(2131689858)
                ,context.getResources().getString(2131689861)
                ,context.getResources().getString(2131689855)
                ,context.getResources().getString(2131689856)
                ,context.getResources().getString(2131689872)
                ,context.getResources().getString(2131689854)
                ,context.getResources().getString(2131689857)
                ,context.getResources().getString(2131689848)
                ,context.getResources().getString(2131689884)
                ,context.getResources().getString(2131689864)
        };
        String whereClause = context.getResources().getString(2131689872)+" <> ?  AND ( " + context.getResources().getString(2131689874)+" = ? AND "+context.getResources().getString(2131689862)+" = ? AND "+context.getResources().getString(2131689853)+" = ? )";
        // Arguments: the excluded value, then year, month counted from 0, and day.
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361794),""+year,""+month,""+day};
        String groupBy = null;
        String orderBy = context.getResources().getString(2131689858) + ","+context.getResources().getString(2131689861)+","+context.getResources().getString(2131689854);
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, groupBy, null, orderBy, null);
        ArrayList arrRides = new ArrayList<>();
        if(cursor!=null) {
            if(cursor.moveToFirst()) {
                do {
                    Long ID=new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                    ContentValues values = new ContentValues();
                    values.put(context.getResources().getString(2131689874), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))));
                    values.put(context.getResources().getString(2131689862), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))));
                    values.put(context.getResources().getString(2131689853), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))));
                    values.put(context.getResources().getString(2131689858), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))));
                    values.put(context.getResources().getString(2131689861), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
                    values.put(context.getResources().getString(2131689855), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689855))));
                    values.put(context.getResources().getString(2131689856), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689856))));
                    values.put(context.getResources().getString(2131689854), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689854))));
                    values.put(context.getResources().getString(2131689857), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689857))));
                    values.put(context.getResources().getString(2131689848), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689848))));
                    values.put(context.getResources().getString(2131689884), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689884))));
                    values.put(context.getResources().getString(2131689873), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689873))));
                    values.put(context.getResources().getString(2131689864), cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689864))));
                    ReservationRecord ride = new ReservationRecord(ID,values);
                    arrRides.add(index,ride); index+=1;
                } while(cursor.moveToNext());
            }
        }
        if (cursor!=null) cursor.close();
        return arrRides;
    } // listBySlot


    /**
     * Returns Booking entries for rows in a date range, in date and time order, chosen by mode:
     * BY_GROUP matches the group column to id, BY_USER keeps rows whose member list contains id,
     * and BY_TEXT matches field against one or both text columns as set in preferences. Any other
     * mode returns an empty list. Each Booking gets the row id, its start in milliseconds, its
     * group's colour and two empty strings.
     */
    public static ArrayList search(Context context, DatabaseHelper db, SearchMode mode, String field, long id, long from, long to)
    {
        final ArrayList arrIDs = new ArrayList();
        Calendar timeFrom = Calendar.getInstance();
        Calendar timeTo   = Calendar.getInstance();
        // Only the date parts of from and to are used below; their time of day is ignored.
        timeFrom.setTimeInMillis(from);
        timeFrom.set(Calendar.SECOND, 0);
        timeTo.setTimeInMillis(to);
        timeTo.set(Calendar.SECOND, 0);
        // Group colours are loaded once for the whole search rather than once per row.
        HashMap<Long, Integer> groupColors = DefaultValues.getGroupColors(context, db);
        final SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The two preferences choose which text columns BY_TEXT searches; both default to true
        // when unset.
        final boolean bName = pref.getBoolean(context.getString(2131689633), true);
        final boolean bNote = pref.getBoolean(context.getString(2131689631), true);

        long rideId; int rideColor;
        final String tableName = context.getString(2131689694);
        final String[] columns = {"_id"
                , context.getString(2131689874)
                , context.getString(2131689862)
                , context.getString(2131689853)
                , context.getString(2131689858)
                , context.getString(2131689861)
                , context.getString(2131689855)
                , context.getString(2131689856)
                , context.getString(2131689857)
                , context.getString(2131689872)
                , context.getString(2131689873)
                , context.getString(2131689863)
                , context.getString(2131689854)
                , context.getString(2131689864)
        };

        // Both the row date and the two bounds are rebuilt as padded date texts, so BETWEEN
        // compares them as strings, inclusive at both ends. The bounds come from Calendar fields
        // in the local time zone and are written into the SQL as numbers.
        String whereClause = context.getString(2131689872) + " <> ?  AND ( strftime('%Y-%m-%d', " + context.getString(2131689874)
                + "||'-'||substr('0' || (" + context.getString(2131689862) + "+1), -2) ||'-'||substr('0' || ("
                + context.getString(2131689853) + "), -2),  '-0 day' ) BETWEEN strftime('%Y-%m-%d', " + timeFrom.get(Calendar.YEAR)
                + "||'-'||substr('0' || (" + timeFrom.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + timeFrom.get(Calendar.DAY_OF_MONTH)
                + "), -2),  '-0 day' ) AND strftime('%Y-%m-%d', " + timeTo.get(Calendar.YEAR) + "||'-'||substr('0' || ("
                + timeTo.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + timeTo.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) )";
        String[] whereArgs;
        // BY_GROUP adds a group equality test and binds id as the second argument.
        if(mode == SearchMode.BY_GROUP ) { whereClause += " AND "+context.getString(2131689857)+" = ?"; whereArgs = new String[]{"" + context.getResources().getInteger(2131361794), "" + id}; }
        else if(mode == SearchMode.BY_USER ) whereArgs = new String[]{"" + context.getResources().getInteger(2131361794)};
        else if (mode == SearchMode.BY_TEXT) {
            // With both text preferences off there is nothing to match, so the empty list is
            // returned before any query.
            if(bName==false && bNote==false) return arrIDs;
            whereClause+=" AND ";
            boolean addLike=false;
            if(bName==true) { whereClause += context.getString(2131689873); addLike=true; }
            // With both preferences on, the two columns are joined with || and matched as one
            // text, so a match may span the end of one and the start of the other. In SQLite, ||
            // with a NULL operand yields NULL, which never matches LIKE.
            if(bNote==true) { if(addLike==true) whereClause+="||"; whereClause += context.getString(2131689863); addLike=true; }
            // search text is bound as an argument
            if(addLike==true) {
                // field is bound as an argument and wrapped in % on both sides, so it matches
                // anywhere in the text; the ESCAPE clause makes backslash the escape character
                // inside the pattern.
                whereClause+= " LIKE ? ESCAPE '\\'";
                whereArgs = new String[] {""+context.getResources().getInteger(2131361794), "%"+field+"%"};
            }
            else whereArgs = new String[] {""+context.getResources().getInteger(2131361794)};
        }
        else whereArgs = null;
        // An unknown mode leaves whereArgs null, and the method returns the empty list without
        // querying.
        if (whereArgs == null) return arrIDs;
        String orderBy = context.getString(2131689874) + "," + context.getString(2131689862) + "," + context.getString(2131689853) + "," + context.getString(2131689858) + "," + context.getString(2131689861);
        // This is the only method here that reads through getReadableDatabase; the others use
        // getWritableDatabase.
        Cursor cursor = db.getReadableDatabase().query(tableName, columns, whereClause, whereArgs, null, null, orderBy, null);
        if(cursor!=null) {
            if(cursor.moveToFirst()) {
                do {
                    rideId = cursor.getLong(cursor.getColumnIndex("_id"));
                    ArrayList memberIds = parseIdList(cursor.getString(cursor.getColumnIndex(context.getString(2131689864))));
                    // id is boxed to Long for contains, matching the Long elements from
                    // parseIdList.
                    if(mode == SearchMode.BY_USER && !memberIds.contains(id)) continue;
                    // timeTo is no longer needed as a bound once the SQL is built, so it is reused
                    // to compute each row's start time.
                    timeTo.set(cursor.getInt(cursor.getColumnIndex(context.getString(2131689874))),cursor.getInt(cursor.getColumnIndex(context.getString(2131689862))),cursor.getInt(cursor.getColumnIndex(context.getString(2131689853))),cursor.getInt(cursor.getColumnIndex(context.getString(2131689858))),cursor.getInt(cursor.getColumnIndex(context.getString(2131689861))));
                    timeTo.set(Calendar.SECOND, 0);
                    long whenStartTime = timeTo.getTimeInMillis();
                    long groupId = cursor.getLong(cursor.getColumnIndex(context.getString(2131689857)));
                    // A group with no colour entry, such as a deleted one, gets colour code 0.
                    rideColor= groupColors.containsKey(groupId) ? groupColors.get(groupId) : 0;
                    // The two string arguments are always empty here.
                    arrIDs.add(new Booking(rideId, whenStartTime, rideColor, "", ""));
                } while(cursor.moveToNext());
            }
        }
        if (cursor!=null) cursor.close();
        return arrIDs;
    }

    /**
     * Collects the distinct members of all rows on one day whose filter column holds the day
     * value. A member is skipped if missing, empty, or with an empty value in the column shown
     * after the slash in showDetails; that value is also the duplicate key, so two members sharing
     * it appear once. Returns a NameList of three index-aligned lists: names, those values, and
     * empty status strings.
     */
    public static NameList getMemberNames(Context context, DatabaseHelper db, int year, int month, int day)
    {
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String whereClause = context.getResources().getString(2131689872)     + " = ? AND " +
                context.getResources().getString(2131689874) + " = ? AND " +
                context.getResources().getString(2131689862) + " = ? AND " +
                context.getResources().getString(2131689853) + " = ? " ;
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361796), ""+year, ""+month, ""+day};
        String[] columns = {context.getResources().getString(2131689864)};
        ArrayList alNames = new ArrayList();
        ArrayList alAddress = new ArrayList();
        ArrayList alStatus = new ArrayList();
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                int index=0;
                do {
                    String riderIDs = cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689864)));
                    // Null or empty member lists are skipped before parsing.
                    if((riderIDs != null) && !riderIDs.isEmpty()) {
                        ArrayList<Long> memberIds = parseIdList(riderIDs);
                        for (Long memberId : memberIds) {
                            ContentValues rider = ReservationDataLoader.queryRideValues(memberId, context, db);
                            if (rider == null) continue;
                            if (rider.size() == 0) continue;
                            if (rider.getAsString(context.getResources().getString(2131689917)).isEmpty()) continue;
                            // Duplicates are found with a linear contains over the values
                            // collected so far, so the first member seen with a given value wins.
                            if (alAddress.contains(rider.getAsString(context.getResources().getString(2131689917)))) continue; // do not add duplicate members
                            String strName = rider.getAsString(context.getResources().getString(2131689916));
                            // A space is added only after a non-empty first name part, so a member
                            // with only the second part gets no leading space.
                            if (strName != null && (!strName.isEmpty())) strName += " ";
                            strName += rider.getAsString(context.getResources().getString(2131689913));
                            // All three lists are added at the same index, which equals their
                            // size, so entry i of each belongs to the same member.
                            alAddress.add(index, rider.getAsString(context.getResources().getString(2131689917)));
                            alNames.add(index, strName);
                            alStatus.add(index, "");
                            index += 1;
                        }
                    }
                } while(cursor.moveToNext());
            }
        }
        if (cursor!=null) cursor.close();
        return new NameList(alNames,alAddress,alStatus);
    }

    /**
     * Same rows as isDayFree and getMemberNames. There is no ORDER BY, so the order is whatever
     * SQLite returns.
     */
    public static ArrayList listDayValues(Context context, DatabaseHelper db, int year, int month, int day)
    {
        int index=0;
        ArrayList arrRides = new ArrayList();
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String whereClause = context.getResources().getString(2131689872)     + " = ? AND " +
                context.getResources().getString(2131689874) + " = ? AND " +
                context.getResources().getString(2131689862) + " = ? AND " +
                context.getResources().getString(2131689853) + " = ? " ;
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361796), ""+year, ""+month, ""+day};
        // Only the id, date, start time, the two further time values, the final sort column and
        // the member list are loaded.
        String[] columns = {context.getResources().getString(2131689845)
                ,context.getResources().getString(2131689874)
                ,context.getResources().getString(2131689862)
                ,context.getResources().getString(2131689853)
                ,context.getResources().getString(2131689858)
                ,context.getResources().getString(2131689861)
                ,context.getResources().getString(2131689855)
                ,context.getResources().getString(2131689856)
                ,context.getResources().getString(2131689854)
                ,context.getResources().getString(2131689864)
        };
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, null, null, null,null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    Long ID=new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(2131689845))));
                    ContentValues row = new ContentValues();
                    row.put(context.getResources().getString(2131689874),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689874))));
                    row.put(context.getResources().getString(2131689862),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689862))));
                    row.put(context.getResources().getString(2131689853),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689853))));
                    row.put(context.getResources().getString(2131689858),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689858))));
                    row.put(context.getResources().getString(2131689861),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689861))));
                    row.put(context.getResources().getString(2131689855),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689855))));
                    row.put(context.getResources().getString(2131689856),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689856))));
                    row.put(context.getResources().getString(2131689854),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(2131689854))));
                    row.put(context.getResources().getString(2131689864),cursor.getString(cursor.getColumnIndex(context.getResources().getString(2131689864))));
                    ReservationRecord ride = new ReservationRecord(ID,row);
                    arrRides.add(index,ride); index += 1;
                } while (cursor.moveToNext());
            }
        }
        if (cursor!=null) cursor.close();
        return arrRides;
    }

    /**
     * Shows the banner on any activity; on the main activity it also makes one more view visible.
     */
    public static void refreshBanner(Activity activity) {
        ActivityBanner banner = new ActivityBanner();
        banner.show(activity);
        if(activity instanceof CsAppMl21Activity) activity.findViewById(2131296831).setVisibility(View.VISIBLE);
    }

    /**
     * Inserts one row and returns its new id. insertOrThrow raises SQLException on failure, such
     * as a constraint conflict, and any exception here becomes -1.
     */
    public static long insert(ContentValues values, Activity activity, DatabaseHelper db) {
        String tableName = activity.getResources().getString(2131689694);
        try {
            return db.getWritableDatabase().insertOrThrow(tableName, null, values);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Rebuilds one row from tagged strings as written by exportAll and inserts it with rowId as
     * its id. Each entry is matched by its open tag, field number and equals tag; the text after
     * the first '>' is decoded with StringCodec and converted to the column's type. Entries with
     * other numbers are ignored.
     */
    public static void saveFromStrings(Activity activity, DatabaseHelper db, long rowId, String[] columns, boolean allowUserCreation) {
        ContentValues values = new ContentValues();
        String strTag = activity.getResources().getString(2131689724);
        String strTagClose = activity.getResources().getString(2131689717);
        try {
            // The id column is set from rowId, so the imported row keeps its exported id, and an
            // insert whose id already exists fails inside insert and yields -1.
            values.put(activity.getResources().getString(2131689845), rowId);
            for (String name : columns) {
                // Field numbers map to the same columns as in exportAll: 0, 1, 3 to 9, 13, 14, 16,
                // 23 and 24 become Integer, 12, 21 and 22 Long, 19 and 20 Double, and the rest
                // stay text.
                if(name.startsWith(strTag+"0"+strTagClose)) values.put(activity.getResources().getString(2131689866), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"1"+strTagClose)) values.put(activity.getResources().getString(2131689869), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"2"+strTagClose)) values.put(activity.getResources().getString(2131689870), StringCodec.decode(name.substring(name.indexOf(">")+1,name.length())));
                else if(name.startsWith(strTag+"3"+strTagClose)) values.put(activity.getResources().getString(2131689874), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"4"+strTagClose)) values.put(activity.getResources().getString(2131689862), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"5"+strTagClose)) values.put(activity.getResources().getString(2131689853), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"6"+strTagClose)) values.put(activity.getResources().getString(2131689858), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"7"+strTagClose)) values.put(activity.getResources().getString(2131689861), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"8"+strTagClose)) values.put(activity.getResources().getString(2131689854), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"9"+strTagClose)) values.put(activity.getResources().getString(2131689872), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"10"+strTagClose)) values.put(activity.getResources().getString(2131689873), StringCodec.decode(name.substring(name.indexOf(">")+1,name.length())));
                else if(name.startsWith(strTag+"11"+strTagClose)) values.put(activity.getResources().getString(2131689863), StringCodec.decode(name.substring(name.indexOf(">")+1,name.length())));
                else if(name.startsWith(strTag+"12"+strTagClose)) values.put(activity.getResources().getString(2131689857), new Long(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"13"+strTagClose)) values.put(activity.getResources().getString(2131689847), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"14"+strTagClose)) values.put(activity.getResources().getString(2131689848), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"15"+strTagClose)) values.put(activity.getResources().getString(2131689865), StringCodec.decode(name.substring(name.indexOf(">")+1,name.length())));
                else if(name.startsWith(strTag+"16"+strTagClose)) values.put(activity.getResources().getString(2131689884), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"17"+strTagClose)) values.put(activity.getResources().getString(2131689864), StringCodec.decode(name.substring(name.indexOf(">")+1,name.length())));
                else if(name.startsWith(strTag+"18"+strTagClose)) values.put(activity.getResources().getString(2131689871), StringCodec.decode(name.substring(name.indexOf(">")+1,name.length())));
                else if(name.startsWith(strTag+"19"+strTagClose)) values.put(activity.getResources().getString(2131689859), new Double(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"20"+strTagClose)) values.put(activity.getResources().getString(2131689860), new Double(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"21"+strTagClose)) values.put(activity.getResources().getString(2131689868), new Long(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"22"+strTagClose)) values.put(activity.getResources().getString(2131689867), new Long(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"23"+strTagClose)) values.put(activity.getResources().getString(2131689855), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
                else if(name.startsWith(strTag+"24"+strTagClose)) values.put(activity.getResources().getString(2131689856), new Integer(StringCodec.decode(name.substring(name.indexOf(">")+1,name.length()))));
            }
        }
        catch(Exception e) { values=null; }
        // save values to db
        if(values!=null)
        {
            // A single failed conversion, such as the text null written for a missing number, sets
            // values to null in the catch, so the whole row is skipped rather than saved in part.
            insert(values, activity, db);
        }
    }

    /**
     * Returns true when no row of the day has the day value in its filter column, false otherwise;
     * the month is counted from 0.
     */
    public static boolean isDayFree(Context context, DatabaseHelper db, int year, int month, int day) {
        String tableName = context.getResources().getString(2131689694);
        SQLiteDatabase database = db.getWritableDatabase();
        String whereClause = context.getResources().getString(2131689872)     + " = ? AND " +
                context.getResources().getString(2131689874) + " = ? AND " +
                context.getResources().getString(2131689862) + " = ? AND " +
                context.getResources().getString(2131689853) + " = ? " ;
        String[] whereArgs = new String[] {""+context.getResources().getInteger(2131361796), ""+year, ""+month, ""+day};
        // Only the id column is fetched, since only the row count matters.
        String[] columns = {context.getResources().getString(2131689845)};
        int nCount=0;
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                // Rows are counted by stepping through the cursor; any count above 0 means the day
                // is taken.
                do { nCount+=1; } while(cursor.moveToNext());
            }
        }
        if (cursor!=null) cursor.close();
        if(nCount!=0) return false;
        return true;
    }

    /**
     * Registered only from showDetails when the activity is a MapMainOSMAct, so the cast matches
     * the caller; the menu is anchored to the same button id that the listener was set on.
     */
    private static void onMapClick(Activity activity, long id, View view) {
        MapMainOSMAct mapAct = (MapMainOSMAct)activity;
        mapAct.showAppointmentMenu(id, activity.findViewById(2131296826));
    }

} // class end
