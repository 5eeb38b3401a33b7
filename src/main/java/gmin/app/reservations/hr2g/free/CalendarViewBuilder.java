/*
 * Builds the calendar's day-by-day view from the reservation database: a header row of day buttons
 * and a row of day columns, each filled with appointment buttons placed by start time and length.
 * populateMonthForSelectedDate drives the build. It loops over the configured number of days,
 * works out off days and calls populateDay for each column. populateDay queries that day's rows,
 * packs overlapping appointments into side-by-side sub columns, and adds hour lines and a grey
 * background behind them. Most changes to attached views are posted through the given Handler and
 * run in the order posted, so the clearing posted first lands before the new columns and their
 * sizing. Listeners set here highlight a touched slot, select a day and pass taps on to
 * CsAppMl21Activity and ScheduleUtils, while buildAppointmentList runs a similar query and returns
 * AppointmentEntry records instead of views.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.reservations.cache.ActivityBanner;
import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.DefaultValues;
import app.reservations.cache.ReservationRecord;
import app.reservations.cache.ReservationDataLoader;
import app.reservations.cache.ThemeUtils;

import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;

import widget.AppointmentEntry;
import widget.DayButton;
import widget.WeekDayButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * All members are static and share the two fields below, so the class works only through its
 * static methods.
 */
public abstract class CalendarViewBuilder {


    /**
     * Passed to every AppointmentButton that populateDay builds; the layout maths in this class
     * instead read the zoom preference into local variables that shadow this field.
     */
    static float scale = 1f;
    /**
     * Reset to 0 at the start of each populateMonthForSelectedDate and increased once per
     * appointment button, so content descriptions dayApptBtn0, dayApptBtn1 and so on run across
     * all days of one build.
     */
    static int buttonCounter;

    //------------------------------------------------------------------------------------------
    private static void addColumnDividers(final Activity activity, Handler handler, final LinearLayout row, final LinearLayout headerWeekRow) {

        // One divider pair per call: a themed line cal_vert_line_width wide in the day row and a
        // same-width view in the header row. Both views share these params and fill the parent's
        // height, which keeps each header button lined up over its day column.
        final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dividerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        dividerParams.width = activity.getResources().getDimensionPixelSize(R.dimen.cal_vert_line_width_122e51b);
        dividerParams.rightMargin = 0;
        dividerParams.leftMargin = 0;

        final View dayDivider = new View(activity);
        dayDivider.setBackgroundColor(ThemeUtils.resolveColor(activity, R.attr.cal_vert_lines_39b53d));
        final View headerDivider = new View(activity);
        // fully transparent green
        headerDivider.setBackgroundColor(0x0000FF00);
        // Both adds run in one posted runnable, so the day row and the header row gain their
        // dividers in the same step and keep the same child order.
        handler.post(new Runnable() {
            public void run() {
                row.addView(dayDivider, dividerParams);
                headerWeekRow.addView(headerDivider, dividerParams);
            }
        });
    }

    //------------------------------------------------------------------------------------------
    private static void addHourLines(Activity activity, Handler handler, SharedPreferences prefs, final RelativeLayout subCol, final int subColWidth,
                             final int dayStartHour,
                             final int slotDurationMins, final int slotCount,
                             int parentLeftMargin) {

        // The preference defaults to true, so hour lines are drawn unless it has been switched
        // off.
        if (!prefs.getBoolean(activity.getString(R.string.preference_visual_24g93x27m_key), true))
            return;

        // Zoom factor from the app's private preferences, defaulting to 1; pixel sizes below are
        // divided by it, so a larger zoom gives a denser day.
        float scale = prefs.getFloat(activity.getString(R.string.preference_zoom_key), 1 );

        // Height of one slot in pixels, for example 60 px from the dimension at zoom 1.5 gives 40
        // px; every line's top is a whole multiple of this.
        int unitHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_hour_122e49ar14) / scale);
        int sep = 1;

        // Picks how many slots lie between two lines. With 15, 20 and 30 minutes this is one hour
        // (4, 3 and 2 slots), with 10 minutes also one hour (6 slots), with 5 minutes half an
        // hour, and any other slot length draws a line on every slot.
        switch (slotDurationMins) {
            case 5:
            case 10:
                sep = 6;
                break;
            case 15:
                sep = 4;
                break;
            case 20:
                sep = 3;
                break;
            case 30:
                sep = 2;
                break;
        }

        // a line is drawn on the first slot and then on every sep-th slot
        int countdown = sep + 1;

        // Callers pass ScheduleUtils.getSlotCount(), so the loop runs over the slots of the day.
        for (int slot = 0; slot < slotCount; slot++) {

            // Slot 0 always draws. After that, countdown reaches 0 every sep slots, so with
            // 15-minute slots lines fall on slots 0, 4, 8 and so on.
            if (slot > 0) {
                countdown--;
                if (countdown > 0)
                    continue;
            }

            RelativeLayout.LayoutParams horLineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Lines are placed by top margin inside the RelativeLayout, so slot 3 with 40 px slots
            // sits 120 px from the top of the sub column.
            horLineParams.topMargin = slot * unitHeight;
            horLineParams.height = activity.getResources().getDimensionPixelSize(R.dimen.cal_vert_line_width_122e51b);

            // A positive width covers the column plus both side margins. The empty-day caller
            // passes -1, which keeps MATCH_PARENT from the params constructor.
            if (subColWidth > 0) {
                horLineParams.width = subColWidth + 2 * parentLeftMargin;
            }

            final TextView hourLine = new TextView(activity);
            hourLine.setPadding(0, 0, 0, 0);
            hourLine.setClickable(false);

            hourLine.setBackgroundColor(ThemeUtils.resolveColor(activity, R.attr.cal_vert_lines_39b53d));
            hourLine.setAlpha(0.75f);
            // The sub column is still detached when populateDay calls this, so lines are added
            // directly rather than through the handler, and they are in place before any
            // appointment button is added on top.
            subCol.addView(hourLine, horLineParams);

            // Restarts the countdown so the next line comes exactly sep slots after this one.
            countdown = sep;
        }

    }

    /**
     * Adds one grey View covering the day's slots to a sub column, as the background behind
     * appointments. populateDay adds it to each new sub column of a day that is not barred.
     * compressed is false for columns that hold appointments, which gets a fixed width, and true
     * for the blank column of an empty day, which keeps WRAP_CONTENT width.
     */
    private static void addEmptySlot(Activity activity, Handler handler, final RelativeLayout subCol, final boolean usableSlot, int sHours, int sMins, int fromHours, int fromMins, int dayStartHour, int slotDurationMins, int unitHeight, int slotCount, int colWidth, int parentLeftMargin, int parentRightMargin, boolean compressed) {

        // Reads the same private preferences file, named after the package, that the other methods
        // use for zoom.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        float scale = prefs.getFloat(activity.getString(R.string.preference_zoom_key), 1 );

        int sepWidth = activity.getResources().getDimensionPixelSize(R.dimen.day_duration_cell_width_122g51ar14);
        int greyColor = ThemeUtils.resolveColor(activity, R.attr.bkg_empty_time_225e6e);

        RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        final RelativeLayout.LayoutParams hor_lines_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        blockParams.leftMargin = 0;
        blockParams.rightMargin = 0;

        // A non-compressed block spans the column width plus a margin on each side, e.g. 100 + 2 *
        // 4 = 108 px.
        if (!compressed) {
            blockParams.width = (colWidth + parentLeftMargin*2);
        }

        // Counts whole slots from day start up to the given start time, rounding up; populateDay
        // always passes the day start itself, so the count there is 0.
        int sTotalMinutes = (sHours *60 + sMins);
        int fromTotalMinutes = dayStartHour * 60;
        int slotsBeforeStart = 0;

        while (fromTotalMinutes < sTotalMinutes) {
            fromTotalMinutes += slotDurationMins;
            slotsBeforeStart++;
        }

        blockParams.topMargin = 0;
        blockParams.height = 0;


        if (slotsBeforeStart > 0) {
            blockParams.height = unitHeight*slotsBeforeStart;

            if (scale != 1f) {
                blockParams.height += (int) (activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18) / scale);
            }
        }

        // The final height is slotCount slots, e.g. 20 slots of 60 px give 1200 px, so the grey
        // block runs from the top of the sub column to the end of the day.
        blockParams.height = unitHeight*slotCount;

        final View greyBlock = new View(activity);

        greyBlock.setBackgroundColor(greyColor);

        greyBlock.setPadding(0, 0, 0, 0);

        // Minimum width matches the params width so the block cannot shrink below the column in
        // the non-compressed case.
        if (!compressed) {
            greyBlock.setMinimumWidth(colWidth + parentLeftMargin * 2);
        }

        // Added after the hour lines, so the block is drawn on top of them; appointment buttons
        // added later are drawn on top of the block.
        subCol.addView(greyBlock, blockParams);

    }

    //------------------------------------------------------------------------------------------*
    /*
    Find out which hour was previously selected and unselect it
     */

    private static void clearHourSelection(final Activity activity) {

        LinearLayout timeAndDateSelectionDynLayoutTimeFrames = (LinearLayout) activity.findViewById(R.id.timeAndDateSelectionDynLayoutTimeFrames);

        // Rather than finding one button, this restyles every Button child back to the look that
        // highlightHour removes: default background and text colour, highlighted false, normal
        // typeface and text scale 1. Each Button child must be a DayButton, because the cast
        // follows only a Button check.
        for (int i = 0; i< timeAndDateSelectionDynLayoutTimeFrames.getChildCount(); i++) {

            if (timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i) instanceof Button) {

                ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setBackgroundResource(R.drawable.btn_calendar_day_default);
                ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.dyn_btn_cal_day_tcolor_25b11ar14));
                ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).highlighted = false;
                ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTypeface(null, Typeface.NORMAL);

                ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTextScaleX(1);
            }

        }
    }

    //------------------------------------------------------------------------------------------
    public static int getDayCount(Activity activity, DatabaseInitializer preferences) {

        // The days-count preference must hold an integer string, or parseInt throws; the second
        // parameter is not read.
        return Integer.parseInt(DatabaseInitializer.getValue(activity, activity.getString(R.string.preference_days_count_key)));
    }

    private static String getAppointmentNames(Activity activity, DatabaseHelper helper, String customerIds) {

        String names = "";
        // The stored id list is parsed into Long ids; an empty list leaves the result as the empty
        // string.
        ArrayList ids = ReservationDb.parseIdList(customerIds);

        if (ids.size() > 0) {

            ContentValues person = null;

            for (Long id : (ArrayList<Long>) ids) {

                person = ReservationDataLoader.queryRideSummaryValues(id, activity, helper);

                // Ids with no matching person row are skipped and add no separator.
                if (person == null) continue;

                if (names.length() > 0) {
                    names += ", ";
                }

                // Each person is written as last name, a space, then first name. A space is added
                // only when both parts are present, so "Smith" and "Anna" give "Smith Anna", and
                // an empty last name gives just the first name.
                if (person.getAsString(activity.getString(R.string.db_col_persons_name_last)).length() > 0) {

                    names += person.getAsString(activity.getString(R.string.db_col_persons_name_last));

                    if (person.getAsString(activity.getString(R.string.db_col_persons_name_first)).length() > 0) {
                        names += " ";
                    }
                }

                if (person.getAsString(activity.getString(R.string.db_col_persons_name_first)).length() > 0) {
                    names += person.getAsString(activity.getString(R.string.db_col_persons_name_first));
                }

            }

        }

        // For two people this returns, for example, "Smith Anna, Bob", with ", " between entries.
        return names;
    }

    //------------------------------------------------------------------------------------------*
    /*
    Find out which day is selected.
    Falls back to the day of the second child of the row, or today when there is none.
     */

    public static Calendar getSelectedDate(final Activity activity) {


        // Scans the day columns of calendarRow in child order and stops at the first one whose
        // isSelected() is true.
        LinearLayout row = (LinearLayout) activity.findViewById(R.id.calendarRow);
        Calendar selectedDate = Calendar.getInstance();

        // Only year, month and day are taken from a column; the hour is fixed at 1 and minutes and
        // seconds keep the current time.
        selectedDate.set(Calendar.HOUR_OF_DAY, 1);

        for (int i = 0; i < row.getChildCount(); i++) {

            if (row.getChildAt(i) instanceof DayLinearLayout) {

                // Child 1 is the first day column, because child 0 is the divider posted before
                // the first day in populateMonthForSelectedDate. It seeds the result so that a row
                // with no selected column still reports its first day.
                if (i == 1) {
                    if (row.getChildAt(i) instanceof DayLinearLayout) {
                        selectedDate.set(Calendar.YEAR, ((DayLinearLayout) row.getChildAt(i)).year);
                        selectedDate.set(Calendar.MONTH, ((DayLinearLayout) row.getChildAt(i)).month);
                        selectedDate.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout) row.getChildAt(i)).day);
                    }
                }

                // A selected column overrides the seed and returns at once, so an earlier selected
                // column wins over a later one.
                if (((DayLinearLayout)row.getChildAt(i)).isSelected()) {
                    selectedDate.set(Calendar.YEAR, ((DayLinearLayout) row.getChildAt(i)).year);
                    selectedDate.set(Calendar.MONTH, ((DayLinearLayout) row.getChildAt(i)).month);
                    selectedDate.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout) row.getChildAt(i)).day);

                    return selectedDate;
                }

            }
        }

        return selectedDate;
    }

    //------------------------------------------------------------------------------------------*
    /*
    User has touched the empty space on the day, to create a new appointment.
    Find out which hour was touched and highlight it, then select the touched day.
     */

    private static void highlightHour(Activity activity, final DayLinearLayout dayColumn, final float y) {

        ActivityBanner banner = new ActivityBanner();
        banner.show(activity);

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        // Slot height is worked out the same way as in addHourLines and populateDay, so y maps
        // onto the same grid the buttons are laid out on.
        float scale = prefs.getFloat(activity.getString(R.string.preference_zoom_key), 1 );

        LinearLayout timeAndDateSelectionDynLayoutTimeFrames = (LinearLayout) activity.findViewById(R.id.timeAndDateSelectionDynLayoutTimeFrames);

        int unitHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_hour_122e49ar14) / scale);
        int closestSlot = 0;
        float currentH = y;

        //round to the nearest line when the lines are shown
        if (prefs.getBoolean(activity.getString(R.string.preference_visual_24g93x27m_key), true)) {
            // Adds half a slot so the integer division below rounds to the nearest boundary: with
            // 60 px slots a touch at y = 100 becomes 130 and maps to slot 2, while with lines
            // hidden it stays 100 and maps to slot 1.
            currentH = (int) (currentH + (unitHeight / 2));
        }


        // Child i of the time-frame list stands for slot i. A slot index past the last child
        // highlights nothing, but every button is still reset.
        closestSlot = (int) (currentH / unitHeight);

        for (int i = 0; i< timeAndDateSelectionDynLayoutTimeFrames.getChildCount(); i++) {

            if (timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i) instanceof DayButton) {

                DayButton slotButton = (DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i);

                // Exactly one DayButton, the one at the matching index, gets the selected
                // background, colour, bold face and slightly narrowed text; all others get the
                // default style that clearHourSelection also applies.
                if (i == closestSlot) {
                    slotButton.setBackgroundResource(R.drawable.btn_cal_day_selected);
                    ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.dyn_btn_cal_day_tcolor_selected_25b12ar14));
                    ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).highlighted = true;
                    ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTypeface(null, Typeface.BOLD);

                    ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTextScaleX(0.942f);

                } else {

                    slotButton.setBackgroundResource(R.drawable.btn_calendar_day_default);
                    ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.dyn_btn_cal_day_tcolor_25b11ar14));
                    ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).highlighted = false;
                    ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTypeface(null, Typeface.NORMAL);

                    ((DayButton) timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i)).setTextScaleX(1f);
                }

            }

        }

        LinearLayout weekHeaderRow = (LinearLayout) activity.findViewById(R.id.calendarWeekRow);
        LinearLayout row = (LinearLayout) activity.findViewById(R.id.calendarRow);

        // Deselects every day column first, so after dayColumn.select() the touched column is the
        // only selected one, which getSelectedDate then reports.
        for (int i = 0; i< row.getChildCount(); i++) {

            if (row.getChildAt(i) instanceof DayLinearLayout) {

                ((DayLinearLayout) row.getChildAt(i)).deselect();
            }

        }

        dayColumn.select();

    }

    /*
    Builds the appointment buttons of one day, overlapping appointments go to separate sub columns.
    Returns the number of sub columns, or 0 when the day has no appointments.
     */

    public static int populateDay(final Activity activity, final DatabaseHelper helper, final DatabaseInitializer preferences, Handler handler, HashMap backgrounds, HashMap servantNames, final DayLinearLayout dayContainer, int year, int month, int day, int dayCount, int slotCount) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        float scale = prefs.getFloat(activity.getString(R.string.preference_zoom_key), 1);

        final LinearLayout.LayoutParams subColParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Slot height in pixels after zoom, e.g. 60 px at zoom 1.5 gives 40; every vertical
        // position in the day is derived from it.
        final int unitHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_hour_122e49ar14) / scale);
        // Side margin of a sub column, also divided by zoom; it appears in button left margins and
        // in the final container width.
        final int parentLeftMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.sub_column_margin) / scale);

        // Both maps are keyed by sub column index from 0. The first holds the sub column layouts
        // and the second the end time, in minutes since midnight, of the last appointment placed
        // in each.
        HashMap<Integer, RelativeLayout> rowOfExistingSubColumns = new HashMap<Integer, RelativeLayout>();
        HashMap<Integer, Integer> subColEnds = new HashMap<Integer, Integer>();

        // Posted before any sub column add below, so on the handler's thread the old content goes
        // before the new columns arrive.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dayContainer.removeAllViews();
            }
        });

        //----Column----
        int colWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.column_width_122e50ar14) / scale);


        int slotDuration = 30; //minutes

        // Slot length comes from the gap preference. Any exception from lookup or parsing is
        // swallowed, leaving 30 minutes.
        try {
            slotDuration = Integer.parseInt(DatabaseInitializer.getValue(activity, activity.getString(R.string.preference_desired_gap_between_appointments_key)));
        } catch (Exception e) {

        }

        // Vertical positions count from this hour, so an appointment at day start sits at the top
        // of the column.
        int dayStartHour = ScheduleUtils.getDayStartHour();
        final String tableName = activity.getString(R.string.db_table_name_docs);

        String[] sqlColumnNames = new String[] {
                "_id"

                , activity.getString(R.string.db_col_docs_name_rideyear)
                , activity.getString(R.string.db_col_docs_name_ridemonth)
                , activity.getString(R.string.db_col_docs_name_rideday)
                , activity.getString(R.string.db_col_docs_name_rideh)
                , activity.getString(R.string.db_col_docs_name_ridemin)
                , activity.getString(R.string.db_col_docs_name_rideduh)
                , activity.getString(R.string.db_col_docs_name_rideudur)
                , activity.getString(R.string.db_col_docs_name_servantid)
                , activity.getString(R.string.db_col_docs_name_ridedesc)
                , activity.getString(R.string.db_col_docs_name_itemtype)
                , activity.getString(R.string.db_col_docs_name_ridenote)
                , activity.getString(R.string.db_col_docs_name_hasvoice)
                , activity.getString(R.string.db_col_docs_name_meraddr)
                , activity.getString(R.string.db_col_docs_name_passids)
        };

        String selection
                = activity.getString(R.string.db_col_docs_name_itemtype) + " = ?  AND "
                + activity.getString(R.string.db_col_docs_name_rideyear) + " = ?  AND "
                + activity.getString(R.string.db_col_docs_name_ridemonth) + " = ?  AND "
                + activity.getString(R.string.db_col_docs_name_rideday) + " = ?";

        // Rows are sorted by start hour, then minute, then end time as hour*100+minute descending.
        // Of two appointments starting together, the one ending at 10:30 (1030) comes before one
        // ending at 9:45 (945), so longer ones claim sub columns first.
        String sortOrder =
                activity.getString(R.string.db_col_docs_name_rideh) + " ASC, "
                        + activity.getString(R.string.db_col_docs_name_ridemin) + " ASC, "
                        + "(" + activity.getString(R.string.db_col_docs_name_rideduh) + "*100+" + activity.getString(R.string.db_col_docs_name_rideudur) + ") DESC";

        // Only rows of the person item type on the given year, month and day are read;
        // populateMonthForSelectedDate passes the zero-based Calendar.MONTH value for month.
        String[] selectionArgs = new String[] {
                "" + activity.getResources().getInteger(R.integer.value_itemtype_person)

                , "" + year
                , "" + month
                , "" + day
        };

        // A null cursor or one with no rows falls to the else branch, which leaves counter at 0 so
        // the method returns 0.
        Cursor cursor = helper.getReadableDatabase().query(tableName, sqlColumnNames, selection, selectionArgs, null, null, sortOrder, null);

        int counter;

        //------- open day ------
        if (cursor != null && cursor.moveToFirst()) {

            // counter counts the rows read; it only tells the end of the method whether the day
            // had any appointments.
            counter = 0;

            while (true) {

                counter++;
                final long btnRideId = cursor.getLong(cursor.getColumnIndex("_id"));

                int startingH = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_rideh)));
                int startingM = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_ridemin)));

                // Duration is the span from the start fields to the end hour and minute fields, in
                // minutes.
                int rideDurationMins = DateFormatter.minutesBetween(startingH, startingM, cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_rideduh))), cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_rideudur))));

                long servantId = cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_servantid)));

                // Both flags read a column where any value above -1, including 0, counts as
                // present; they later add icons and widen the left padding.
                boolean hasVoice = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_hasvoice))) > -1;
                boolean hasMeraddi = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_meraddr))) > -1;

                // The button carries its id, start, duration and servant.
                AppointmentButton btnApp = new AppointmentButton(activity, btnRideId, startingH, startingM, rideDurationMins, servantId, CalendarViewBuilder.scale);

                // Clear previous Drawables
                btnApp.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                ThemeUtils.applyTextStyle(activity, btnApp, R.style.AppointmentButton);

                btnApp.setTextColor(Color.WHITE);
                btnApp.setContentDescription(activity.getString(R.string.button_task_content_desc_backup));

                btnApp.setGravity(Gravity.CENTER);

                // A tap opens the details of this row by its id, captured in the final btnRideId.
                btnApp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ReservationDb.showDetails(btnRideId, activity, helper, false);
                    }
                });

                // Returning true consumes the long press, so a long press shows the popup without
                // also firing the tap handler.
                btnApp.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        ((CsAppMl21Activity) activity).showAppointmentSimpleMenuPopup(v);
                        return true;
                    }
                });

                // A servant with no entry in backgrounds, such as a deleted one, gets the first
                // background.
                int bkg = backgrounds.containsKey(servantId) ? (int) backgrounds.get(servantId) : DefaultValues.getBackgroundRes(activity, 0);
                // The servant's name is the default label and is kept when the label preference
                // matches neither option below.
                String label = (String) servantNames.get(servantId);

                // The label preference picks what the button shows. With the first option the note
                // is shown, else the passenger names, else the servant name. With the second
                // option the passenger names are shown, else the servant name.
                int nameOnButton = Integer.parseInt(DatabaseInitializer.getValue(activity, activity.getString(R.string.preference_label_on_the_button_key)));

                if (nameOnButton == activity.getResources().getInteger(R.integer.display_name_of_appointment_first)) {

                    label = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_ridenote)));

                    if (label.length() == 0) {
                        label = getAppointmentNames(activity, helper, cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_passids))));
                    }

                    if (label.length() == 0) {
                        label = (String) servantNames.get(servantId);
                    }

                } else if (nameOnButton == activity.getResources().getInteger(R.integer.display_name_of_appointment_second)) {

                    label = getAppointmentNames(activity, helper, cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_passids))));

                    if (label.length() == 0) {
                        label = (String) servantNames.get(servantId);
                    }
                }


                // servantNames may have no entry for the servant, leaving null.
                if (label == null) {
                    label = "";
                }

                btnApp.setBackgroundResource(bkg);

                // Replaces the content description set earlier with a unique test tag from the
                // shared counter.
                btnApp.setContentDescription("dayApptBtn" + buttonCounter++);

                // duration in slots
                float durationSlots = rideDurationMins * 1f / slotDuration;

                // Height is duration in slots times the zoomed slot height, less a small
                // clearance, e.g. 45 minutes over 30-minute slots is 1.5 slots, giving 90 px minus
                // the clearance at 60 px per slot and zoom 1.
                int buttonHeight = (int) (durationSlots * activity.getResources().getDimensionPixelSize(R.dimen.cal_hour_122e49ar14) / scale)- activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18);

                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT
                        , RelativeLayout.LayoutParams.WRAP_CONTENT
                );

                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                int sHours = startingH;
                int sMins = startingM;
                int sTotalMinutes = (startingH * 60 + startingM);

                btnApp.setEllipsize(TextUtils.TruncateAt.END);

                // Short appointments get one line and longer ones a line per whole slot, e.g. 2.5
                // slots allow 2 lines, with the end of the text ellipsized.
                if (durationSlots <= 1f) {
                    btnApp.setSingleLine();
                } else {
                    btnApp.setMaxLines((int) durationSlots);
                }

                int fromTotalMinutes = dayStartHour * 60;

                for (int i = fromTotalMinutes; i < sTotalMinutes; i += slotDuration) {
                }

                // End of the appointment in minutes since midnight, stored below as this sub
                // column's end.
                int rideTotalMin = sTotalMinutes + rideDurationMins;

                // first sub column whose last appointment has ended by the start of this one
                int subColNo;
                // Sub columns are created with consecutive indices from 0, so subColEnds holds
                // a value for every index tested here, and a value equal to the map size means a
                // new column. Because rows arrive sorted by start, this first-fit choice puts
                // overlapping appointments side by side.
                for (subColNo = 0; subColNo < rowOfExistingSubColumns.size() && subColEnds.get(subColNo) > sTotalMinutes; subColNo++) {
                }

                // Runs only for the next unused index, since the first-fit loop can yield nothing
                // else, so keys stay consecutive from 0. A new column gets hour lines and, unless
                // the day is barred, the grey background before its first button, so buttons draw
                // on top.
                if (!rowOfExistingSubColumns.containsKey(subColNo)) {

                    final RelativeLayout subCol = new RelativeLayout(activity);

                    subCol.setContentDescription("daySubCol" + subColNo);

                    addHourLines(activity, handler, prefs, subCol, colWidth, dayStartHour, slotDuration, ScheduleUtils.getSlotCount(), parentLeftMargin);

                    if (!dayContainer.isBarred()) {

                        // The grey block starts at day start with no offset and uses the fixed
                        // column width because compressed is false.
                        addEmptySlot(activity, handler, subCol, true, dayStartHour, 0, 17, 0, dayStartHour, slotDuration, unitHeight, slotCount, colWidth, parentLeftMargin, 0, false);
                    }

                    rowOfExistingSubColumns.put(new Integer(subColNo), subCol);
                    // A new column starts with end 0, and the real end is written once its first
                    // button is placed.
                    subColEnds.put(new Integer(subColNo), 0);
                }

                final RelativeLayout targetSubCol = rowOfExistingSubColumns.get(subColNo);

                // Top offset is the slots from day start times slot height plus clearance: day
                // start 8:00, start 9:15, 30-minute slots and 60 px slots give (555 - 480) / 30 =
                // 2.5 slots, so 150 px plus clearance.
                buttonParams.topMargin = (int) (unitHeight * ((sTotalMinutes * 1.0f - fromTotalMinutes) / slotDuration)) + activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18);

                buttonParams.leftMargin = parentLeftMargin;

                buttonParams.width = colWidth;
                buttonParams.height = buttonHeight;

                // Shrinks the style's text size by the zoom factor, e.g. 30 px at zoom 1.5 becomes
                // 20 px.
                btnApp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (btnApp.getTextSize()/scale));

                if (durationSlots < 1f) {
                    // Sub-slot appointments size text from the button height instead: half a slot
                    // gives 0.8 of the height, so text shrinks along with the button.
                    btnApp.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight * (1f - ((durationSlots) * 0.4f)));
                }

                int padding = activity.getResources().getDimensionPixelSize(R.dimen.calendar_appointment_paddings);
                int paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.calendar_appointment_paddings);

                int paddingVert = 0;

                if (durationSlots < 1f) {

                    // For sub-slot appointments the top padding is negative to pull text up, e.g.
                    // 0.5 slots and a 30 px button give -(0.5 * 0.2 * 30) = -3 px.
                    paddingVert = -1 * (int) ((1-durationSlots)*0.2f*buttonHeight);
                }
                // Make space for Appointment Type image Icon
                if (hasVoice || hasMeraddi) {

                    // With either icon, the left padding becomes the zoomed icon height plus a
                    // fixed gap, so the label starts right of the icon.
                    padding = (int) ((activity.getResources().getDimensionPixelSize(R.dimen.calendar_cell_top_image_height)/scale) + activity.getResources().getDimensionPixelSize(R.dimen.cal_hour_mid_122e47a));
                }

                btnApp.setPadding(padding, paddingVert, paddingRight, 0); //left, top, right, bottom

                btnApp.setText(label);

                targetSubCol.addView(btnApp, buttonParams);

                // Records this appointment's end in its column, e.g. 9:00 plus 90 minutes gives
                // 630. A later start at 10:00 (600) must go elsewhere, while one at 10:30 (630)
                // may reuse this column.
                subColEnds.put(subColNo, rideTotalMin);

                // The voice icon sits at the button's top and left plus clearance. At zoom above 1
                // it moves up and one more clearance to the right, then the left offset and width
                // are divided by zoom.
                if (hasVoice) {

                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


                    iconParams.topMargin = buttonParams.topMargin;
                    if (scale > 1) {
                        iconParams.topMargin = iconParams.topMargin - (int) (1.1f*scale*activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18));
                    }

                    iconParams.leftMargin = buttonParams.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18);

                    if (scale > 1) {
                        iconParams.leftMargin = iconParams.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18);
                    }

                    int imgSize = activity.getResources().getDimensionPixelSize(R.dimen.calendar_cell_top_image_height);
                    iconParams.leftMargin = (int) (iconParams.leftMargin/scale);
                    iconParams.width = (int) (imgSize/scale);

                    ImageView voiceIcon = new ImageView(activity);

                    voiceIcon.setImageResource(R.drawable.ic_appointment_voice_message_v25a3b0);

                    targetSubCol.addView(voiceIcon, iconParams);
                }

                // The address icon sits lower by a zoomed offset, its left is 1.4 times the button
                // margin plus clearance, and at zoom above 1 it gets the same upward and rightward
                // shifts as the voice icon.
                if (hasMeraddi) {

                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    iconParams.topMargin = buttonParams.topMargin + (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_position_voice_left_margin_3a)/scale);

                    if (scale > 1) {
                        iconParams.topMargin = iconParams.topMargin - (int) (1.1f*scale*activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18));
                    }

                    iconParams.leftMargin = (int) (buttonParams.leftMargin*1.4 + activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18));

                    if (scale > 1) {
                        iconParams.leftMargin = iconParams.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18);
                    }

                    int imgSize = activity.getResources().getDimensionPixelSize(R.dimen.calendar_cell_top_image_mer_height);
                    iconParams.leftMargin = (int) (iconParams.leftMargin /scale);
                    iconParams.width = (int) (imgSize/scale);

                    ImageView addressIcon = new ImageView(activity);

                    addressIcon.setImageResource(R.drawable.ic_appointment_mer_v23s5b0);

                    targetSubCol.addView(addressIcon, iconParams);
                }

                // After the last row the cursor is closed, the finished sub columns are posted
                // into the day, and the loop ends; otherwise the next row is processed.
                if (!cursor.moveToNext()) {

                    cursor.close();

                    // Posts one add per sub column in index order 0 to size - 1, so columns appear
                    // left to right by index; b is copied into a final local for the runnable.
                    for (int b=0; b < rowOfExistingSubColumns.size(); b++) {

                        final int index = b;
                        final HashMap<Integer, RelativeLayout> cols = rowOfExistingSubColumns;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // No key is added after this loop, so cols.size() - 1 is the last
                                // index when the runnable runs and only that column's padding is
                                // cleared.
                                if (index == cols.size() - 1) {

                                    //sub col
                                    cols.get(index).setPadding(0, 0, 0, 0);
                                }

                                dayContainer.addView(cols.get(index), subColParams);
                            }
                        });
                    }


                    break;
                }

            }

        } else {

            // no appointments
            counter = 0;

            if (cursor != null) {
                cursor.close();
            }
        }
        //------- close day ------

        int subColCount;

        // A day without appointments gets one blank sub column with full-width hour lines (-1
        // keeps MATCH_PARENT), a compressed grey block unless barred, and no layout params when
        // added, and reports 0 sub columns.
        if (rowOfExistingSubColumns.size() == 0) {

            final RelativeLayout subCol = new RelativeLayout(activity);

            rowOfExistingSubColumns.put(0, subCol);

            addHourLines(activity, handler, prefs, subCol, -1, dayStartHour, slotDuration, ScheduleUtils.getSlotCount(), parentLeftMargin);

            if (!dayContainer.isBarred()) {
                addEmptySlot(activity, handler, subCol, true, dayStartHour, 0, 17, 0, dayStartHour, slotDuration, unitHeight, slotCount, colWidth, parentLeftMargin, 0, true);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    dayContainer.addView(rowOfExistingSubColumns.get(0)); //row
                }
            });

            subColCount = 0;

        } else {
            subColCount = rowOfExistingSubColumns.size();
        }

        // A final reference to the column map for the runnable that adds the end marker.
        final HashMap rowOfSubColumns = rowOfExistingSubColumns;

        // A transparent 1 px button placed at the full day height in sub column 0, e.g. 20 slots
        // of 60 px give a top margin of 1200. That column therefore reaches at least the end of
        // the day even when the last appointment ends earlier.
        final Button emptySpaceAtEnd = new Button(activity);

        emptySpaceAtEnd.setId(9999);

        int extraHeight = slotCount*unitHeight;

        emptySpaceAtEnd.setBackgroundColor(Color.TRANSPARENT);
        emptySpaceAtEnd.setText("");

        final RelativeLayout.LayoutParams emptySpaceAtEndParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, extraHeight);
        emptySpaceAtEndParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // topMargin holds the day's full height while the params' own height is replaced by 1 on
        // the next line.
        emptySpaceAtEndParams.topMargin = extraHeight;
        emptySpaceAtEndParams.height = 1;

        handler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) rowOfSubColumns.get(0)).addView(emptySpaceAtEnd, emptySpaceAtEndParams);
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Bottom button padding is 0.6 of its dimension divided by zoom; every day column
                // repeats this same setting.
                int bottomButtonPadding = (int) (activity.getResources().getDimensionPixelSize(R.dimen.def_def_button_main_padding_dp_122g3avs) * 0.6f/scale);

                activity.findViewById(R.id.buttonDefaultsLayoutWithDefaultsButton).setPadding(bottomButtonPadding, bottomButtonPadding, bottomButtonPadding, bottomButtonPadding);

                //dynamic bottom button height
                if (scale > 1f) {
                    // At zoom above 1 the bottom button height is the dimension divided by zoom *
                    // 0.75, e.g. 48 px at zoom 2 becomes 32 px; otherwise it is the plain
                    // dimension.
                    ViewGroup.LayoutParams bottomButtonParams = activity.findViewById(R.id.buttonDefaultsLayoutWithDefaultsButton).getLayoutParams();
                    bottomButtonParams.height = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_button_top_height_o24b)/(scale*0.75f));
                } else {
                    ViewGroup.LayoutParams bottomButtonParams = activity.findViewById(R.id.buttonDefaultsLayoutWithDefaultsButton).getLayoutParams();
                    bottomButtonParams.height = activity.getResources().getDimensionPixelSize(R.dimen.cal_button_top_height_o24b);
                }


            }
        });

        // Returns before the container width is set, and the caller then gives the empty day its
        // own fixed width.
        if (counter == 0) {
            //no appointments in this date
            return 0;
        }

        // Container width is every sub column plus a margin on each side and between them, e.g. 2
        // columns of 100 px with 4 px margins give 200 + 3 * 4 = 212 px; the caller later reads it
        // to size the header button.
        dayContainer.setLayoutParams(new ViewGroup.LayoutParams(subColCount * colWidth + (subColCount + 1) * parentLeftMargin, ViewGroup.LayoutParams.WRAP_CONTENT));

        return subColCount;
    }

    /*
    Lists the shown appointments of one day, placing each into the first free sub column of its slots.
    Returns null when the day has no matching entries.
     */

    public static ArrayList buildAppointmentList(Activity activity, DatabaseHelper helper, final DatabaseInitializer prefs, int slotCount, int year, int month, int day, int offDaysCount) {

        ArrayList<AppointmentEntry> appEntries = new ArrayList<AppointmentEntry>();
        // Servant records, searched below to decide whether a row is shown and to build its
        // default label.
        ArrayList<ReservationRecord> servants = DefaultValues.getColorRecords(activity, helper);

        HashMap<Integer, RelativeLayout> rowOfExistingSubColumns = new HashMap<Integer, RelativeLayout>();

        // One DaySlotColumn per slot, recording which sub column indices are taken in that slot.
        // The loop below initialises every one, so each index up to slotCount - 1 can be used.
        DaySlotColumn[] daySlots = new DaySlotColumn[slotCount];

        int slotDuration = 30; //minutes

        try {
            slotDuration = Integer.parseInt(DatabaseInitializer.getValue(activity, activity.getString(R.string.preference_desired_gap_between_appointments_key)));
        } catch (Exception e) {

        }

        for (int i=0; i< daySlots.length; i++) {

            daySlots[i] = new DaySlotColumn();
            daySlots[i].entryCount = 0;
            daySlots[i].nextColumn = 0;
            daySlots[i].editTextSelectionCount = 0;
            daySlots[i].occupied = new ArrayList<Integer>();
        }

        // Slot positions count from the day start hour, as in populateDay.
        int dayStartHour = ScheduleUtils.getDayStartHour();
        final String tableName = activity.getString(R.string.db_table_name_docs);

        String[] sqlColumnNames = new String[]{
                BaseColumns._ID
                , activity.getString(R.string.db_col_docs_name_rideyear)
                , activity.getString(R.string.db_col_docs_name_ridemonth)
                , activity.getString(R.string.db_col_docs_name_rideday)
                , activity.getString(R.string.db_col_docs_name_rideh)
                , activity.getString(R.string.db_col_docs_name_ridemin)
                , activity.getString(R.string.db_col_docs_name_rideduh)
                , activity.getString(R.string.db_col_docs_name_rideudur)
                , activity.getString(R.string.db_col_docs_name_servantid)
                , activity.getString(R.string.db_col_docs_name_ridedesc)

                , activity.getString(R.string.db_col_docs_name_itemtype)
                , activity.getString(R.string.db_col_docs_name_ridenote)

                , activity.getString(R.string.db_col_docs_name_rideextra)

                , activity.getString(R.string.db_col_docs_name_passids)

        };

        // Reads every item type except the free type on the given day, in the same order as
        // populateDay, so earlier and then longer appointments claim sub columns first.
        String selection
                = activity.getString(R.string.db_col_docs_name_itemtype) + " <> ? AND "
                + activity.getString(R.string.db_col_docs_name_rideyear) + " = ? AND "
                + activity.getString(R.string.db_col_docs_name_ridemonth) + " = ? AND "
                + activity.getString(R.string.db_col_docs_name_rideday) + " = ?";

        String sortOrder =
                activity.getString(R.string.db_col_docs_name_rideh) + " ASC, "
                        + activity.getString(R.string.db_col_docs_name_ridemin) + " ASC, "
                        + "(" + activity.getString(R.string.db_col_docs_name_rideduh) + "*100+" + activity.getString(R.string.db_col_docs_name_rideudur) + ") DESC";

        String[] selectionArgs = new String[]{
                "" + activity.getResources().getInteger(R.integer.value_itemtype_free)
                , "" + year
                , "" + month
                , "" + day
        };

        Cursor cursor = helper.getReadableDatabase().query(tableName, sqlColumnNames, selection, selectionArgs, null, null, sortOrder, null);

        //------- open day ------
        int counter;

        if (cursor != null && cursor.moveToFirst()) {

            counter = 0;

            while (true) {
                counter++;

                // The ride date is read back from the row to build the entry's timestamp further
                // down.
                int rideYear = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_rideyear)));
                int rideMonth = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_ridemonth)));
                int rideDay = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_rideday)));

                int startingH = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_rideh)));
                int startingM = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_ridemin)));

                int rideDurationMins = DateFormatter.minutesBetween(startingH, startingM, cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_rideduh))), cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_rideudur))));

                long servantId = cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_servantid)));

                // Looks up the servant's service type. The chain below keeps each listed type and
                // turns any other value into service_type_26.
                int serviceType = DefaultValues.loadValues(servantId, activity, helper).getAsInteger(activity.getString(R.string.db_col_person_service_providers_name_service_types_id));

                if (serviceType != activity.getResources().getInteger(R.integer.service_type_27)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_28)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_29)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_30)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_31)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_32)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_33)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_34)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_35)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_21)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_22)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_23)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_24)
                        && serviceType != activity.getResources().getInteger(R.integer.service_type_25)) {
                    serviceType = activity.getResources().getInteger(R.integer.service_type_26);
                }

                // only the first record of this servant decides whether the entry is shown
                String startingLabel = "";
                boolean found = false;
                for (ReservationRecord servant : servants) {

                    if (servant.getId() == servantId) {
                        // A row is shown only when its servant's record has a non-zero
                        // show_separate value, and that record's short value followed by its title
                        // becomes the default label.
                        if (servant.getValues().getAsInteger(activity.getString(R.string.db_col_appointment_colors_name_show_separate)) != 0) {

                            startingLabel = servant.getValues().getAsString(activity.getString(R.string.db_col_appointment_colors_name_short))
                                    + servant.getValues().getAsString(activity.getString(R.string.db_col_appointment_colors_name_title));

                            found = true;
                        }
                        break;
                    }
                }

                if (found) {

                    // The same label preference as in populateDay, but the note or names replace
                    // the default only when they are non-empty.
                    int nameOnButton = Integer.parseInt(DatabaseInitializer.getValue(activity, activity.getString(R.string.preference_label_on_the_button_key)));

                    if (nameOnButton == activity.getResources().getInteger(R.integer.display_name_of_appointment_first)) {

                        String note = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_ridenote)));

                        if (note.length() == 0) {
                            note = getAppointmentNames(activity, helper, cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_passids))));
                        }

                        if (note.length() != 0) {
                            startingLabel = note;
                        }

                    } else if (nameOnButton == activity.getResources().getInteger(R.integer.display_name_of_appointment_second)) {

                        String names = getAppointmentNames(activity, helper, cursor.getString(cursor.getColumnIndex(activity.getString(R.string.db_col_docs_name_passids))));

                        if (names.length() != 0) {
                            startingLabel = names;
                        }
                    }

                    if (startingLabel == null) {
                        startingLabel = "";
                    }

                    // Labels over 12 characters keep their first 10 plus "...", e.g. 15 characters
                    // become 13. slotSpan below rounds the duration up to whole slots, with at
                    // least one: 75 minutes over 30-minute slots give (75 + 29) / 30 = 3, while 20
                    // or 30 minutes give 1.
                    String shortLabel = startingLabel.length() > 12 ? startingLabel.substring(0, 10) + "..." : startingLabel;

                    // number of slots the appointment covers
                    int slotSpan = rideDurationMins > slotDuration ? (rideDurationMins + slotDuration - 1) / slotDuration : 1;

                    int startMinutes = startingH * 60 + startingM;

                    int slotStart = dayStartHour * 60;
                    int firstSlot = 0;

                    // Counts slots from day start up to the start, rounding up. For example, with
                    // day start 8:00, a start of 9:10 and 30-minute slots, this gives 3 and leaves
                    // slotStart at 9:30. A start before day start gives 0.
                    while (slotStart < startMinutes) {
                        slotStart += slotDuration;
                        firstSlot++;
                    }

                    // The walk below runs from the rounded-up slot to the end. With day start
                    // 8:00, 30-minute slots and 75 minutes from 9:10, it visits 9:30 and 10:00,
                    // slots 3 and 4. An appointment ending by the rounded-up start, e.g. 9:10 to
                    // 9:25, visits no slot and keeps sub column 0.
                    int endMinutes = startMinutes + rideDurationMins;

                    int insertCount = 0;
                    boolean freeColFound = false;
                    int subColNo = 0;

                    // Walks every slot the appointment overlaps. The sub column is chosen only in
                    // the first slot and then marked as taken in every following slot.
                    // slotCount must cover the last slot reached, or the array index goes
                    // out of range.
                    for (; slotStart < endMinutes; slotStart += slotDuration) {

                        // insertCount counts the slots already visited, so slotIndex moves one
                        // slot per step from firstSlot.
                        int slotIndex = firstSlot + insertCount;

                        if (insertCount == 0) {

                            // first sub column not occupied in the starting slot
                            int col = 0;
                            // Finds the lowest sub column in [0, nextColumn) that the starting slot
                            // has not taken. If none is free, the next new index, nextColumn, is used.
                            while (col < daySlots[slotIndex].nextColumn && daySlots[slotIndex].occupied.contains(col)) {
                                col++;
                            }

                            // Reusing a free lower index sets freeColFound; otherwise a new index
                            // is taken past every index the starting slot already knows.
                            if (col < daySlots[slotIndex].nextColumn) {
                                subColNo = col;
                                freeColFound = true;
                            } else {
                                subColNo = daySlots[slotIndex].nextColumn;
                            }
                        }

                        // When a new index is taken, each visited slot sets nextColumn to that
                        // index + 1. When a free lower index is reused, each visited slot just
                        // increases nextColumn by one.
                        if (!freeColFound) {
                            daySlots[slotIndex].nextColumn = subColNo + 1;
                        } else {
                            daySlots[slotIndex].nextColumn++;
                        }

                        // Marks the chosen index as taken in this slot, so a later appointment
                        // starting here picks another sub column.
                        daySlots[slotIndex].occupied.add(Integer.valueOf(subColNo));
                        daySlots[slotIndex].entryCount++;

                        insertCount++;
                    }

                    if (!rowOfExistingSubColumns.containsKey(subColNo)) {

                        final RelativeLayout subCol = new RelativeLayout(activity);

                        subCol.setContentDescription("daySubCol" + subColNo);

                        rowOfExistingSubColumns.put(new Integer(subColNo), subCol);
                    }

                    final RelativeLayout thisRelLo = rowOfExistingSubColumns.get(subColNo);

                    // The entry's timestamp is 00:00:01 on the ride date; the time of day is
                    // carried by firstSlot and slotSpan instead.
                    Calendar rideDate = Calendar.getInstance();
                    rideDate.set(Calendar.YEAR, rideYear);
                    rideDate.set(Calendar.MONTH, rideMonth);
                    rideDate.set(Calendar.DAY_OF_MONTH, rideDay);
                    rideDate.set(Calendar.HOUR_OF_DAY, 0);
                    rideDate.set(Calendar.MINUTE, 0);
                    rideDate.set(Calendar.SECOND, 1);

                    // Each shown row becomes one entry with its label, sub column, first slot,
                    // service type and slot span, in query order.
                    appEntries.add(new AppointmentEntry(rideDate.getTimeInMillis(), shortLabel, subColNo, firstSlot, serviceType, slotSpan));
                }

                // The cursor is closed on the last row, before leaving the loop.
                if (!cursor.moveToNext()) {

                    cursor.close();
                    break;
                }
            }

        } else {

            counter = 0;

            if (cursor != null) {
                cursor.close();
            }
        }

        if (rowOfExistingSubColumns.size() == 0) {

            final RelativeLayout subCol = new RelativeLayout(activity);

            rowOfExistingSubColumns.put(0, subCol);
        }

        // counter counts every row read, hidden ones included, so a day whose rows are all hidden
        // returns an empty list and only a day with no rows returns null.
        if (counter == 0) {
            //no appointments in this date
            return null;
        }

        return appEntries;
    }

    /*
    Builds the day buttons and the day columns, starting at the given date, for the number of days set in the preferences.
     */

    public static void populateMonthForSelectedDate(final Activity activity, final DatabaseHelper helper, final DatabaseInitializer prefs, final Handler handler, int year, int month, int day, int slotCount) {

        SharedPreferences sharedPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        // Zoom factor, used below for header button height, text size and empty-day width.
        float scale = sharedPrefs.getFloat(activity.getString(R.string.preference_zoom_key), 1);

        ThemeUtils.resolveColor(activity, R.attr.bkg_empty_time_225e6e);

        // Number of days to build; a value that is not an integer makes parseInt throw.
        final int dayCount = Integer.parseInt(DatabaseInitializer.getValue(activity, activity.getString(R.string.preference_days_count_key)));

        // A count outside 1 to 31 returns before anything is posted, so the rows are not cleared
        // and keep their current content.
        if (dayCount < 1 || dayCount > 31) {
            return;
        }

        // Backgrounds and names per servant id are loaded once and shared by every populateDay
        // call below.
        HashMap<Long, Integer> backgrounds = DefaultValues.getBackgrounds(activity,helper);
        HashMap<Long, String> servantNames = DefaultValues.getNames(activity,helper);

        // Today's date is read before c is moved, to mark the today button.
        Calendar c = Calendar.getInstance();
        int todayYear = c.get(Calendar.YEAR);
        int todayMonth = c.get(Calendar.MONTH);
        int todayDay = c.get(Calendar.DAY_OF_MONTH);

        // c starts at 00:00:01 on the requested date and moves one day after each loop pass.
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);

        final LinearLayout headerRow = (LinearLayout) activity.findViewById(R.id.calendarWeekRow); //Day buttons
        final LinearLayout row = (LinearLayout) activity.findViewById(R.id.calendarRow); //Time frames

        // Posted before any divider, button or column of this build, so the rows are emptied first
        // on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                row.removeAllViews();
                headerRow.removeAllViews();
            }
        });

        activity.getResources().getDimensionPixelSize(R.dimen.column_width_122e50ar14);
        activity.getResources().getDimensionPixelSize(R.dimen.sub_column_margin);

        // Comma-separated weekday numbers from 1 to 7, with 1 for Monday and 7 for Sunday, as
        // mapped below.
        String daysOffList = DatabaseInitializer.getValue(activity, activity.getString(R.string.preference_off_days_of_week_key));

        // The leading divider. Together with the one after each day, the day row alternates
        // divider, day, divider, and ends up with dayCount + 1 dividers.
        addColumnDividers(activity, handler, row, headerRow);

        buttonCounter = 0;

        // c.add moves one calendar day after each pass, so month and year ends are crossed by
        // Calendar itself.
        for (int counter = 0; counter < dayCount; counter++, c.add(Calendar.DATE, 1)) {


            boolean barred;

            //Off days
            if (daysOffList == null || !daysOffList.matches(".*[0-9].*")) {
                // A null list, or one with no digit at all, bars no day.
                barred = false;
            } else {
                barred = false;

                String[] offDays = daysOffList.split(",");

                for (String offDay : offDays) {
                    // Each entry is trimmed and parsed, and an entry that is not an integer makes
                    // parseInt throw here.
                    int dayOfWeek = Integer.parseInt(offDay.trim());
                    // Monday = 1 .. Sunday = 7, mapped to Calendar.DAY_OF_WEEK
                    if (dayOfWeek == 7) {
                        dayOfWeek = 0;
                    }
                    // For example 6 becomes 7, Calendar.SATURDAY, and 7 becomes 0 and then 1,
                    // Calendar.SUNDAY.
                    dayOfWeek++;
                    if (dayOfWeek == c.get(Calendar.DAY_OF_WEEK)) {
                        barred = true;
                        break;
                    }
                }
            }

            // Calendar day button
            String weekdayShort = String.format(Locale.getDefault(), "%ta", c, c).substring(0, 1).toUpperCase();
            // The weekday abbreviation in the default locale is cut to its first two letters,
            // first upper and second lower, e.g. "Mon" gives "Mo"; a one-letter name stays one
            // upper-case letter.
            String dayText = String.format(Locale.getDefault(), "%ta", c, c);

            if (dayText.length() > 1) {
                weekdayShort += String.format(Locale.getDefault(), "%ta", c, c).substring(1, 2).toLowerCase();
            }

            // Flags for the real current date and for the requested start date; only the first day
            // of the loop can match the start date.
            boolean isToday = c.get(Calendar.YEAR) == todayYear && c.get(Calendar.MONTH) == todayMonth && c.get(Calendar.DAY_OF_MONTH) == todayDay;
            boolean isSelected = c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == day;

            final WeekDayButton calendarDayButton
                    = new WeekDayButton(activity
                                        , c.get(Calendar.YEAR)
                                        , c.get(Calendar.MONTH)
                                        , c.get(Calendar.DAY_OF_MONTH)
                                        , c.get(Calendar.DAY_OF_WEEK)
                                        , barred, isToday);

            ThemeUtils.applyTextStyle(activity,calendarDayButton,R.style.AppointmentButton);

            calendarDayButton.setGravity(Gravity.CENTER);

            calendarDayButton.setPadding(0, 0, 0, 0);
            // The button text reads, for example, "Mo   5 Jan": the short weekday, three spaces,
            // the day of month without padding and the abbreviated month.
            calendarDayButton.setText(weekdayShort + "   " + String.format(Locale.getDefault(), "%te %tb", c, c));
            calendarDayButton.setContentDescription("weekDayBtn" + counter);

            calendarDayButton.setTextColor(ThemeUtils.resolveColor(activity, R.attr.day_btn_text_color_274asdc));

            // Sundays use the day_btn_bkg_sat attribute as background, and every other day the
            // classic one.
            calendarDayButton.setBackgroundResource(ThemeUtils.resolveResourceId(activity,c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? R.attr.day_btn_bkg_sat_270b8arc : R.attr.day_btn_bkg_classic_270b8));

            if (isToday) {
                calendarDayButton.setTextColor(ThemeUtils.resolveColor(activity, R.attr.day_btn_text_color_today_274ar34));
            }

            final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Header button height comes from the dimension and, at zoom above 1, is divided by
            // zoom * 0.75, the same rule as the bottom button.
            buttonParams.height = activity.getResources().getDimensionPixelSize(R.dimen.cal_button_top_height_o24b);

            if (scale > 1) {
                buttonParams.height = (int) (buttonParams.height/(scale*0.75f));
            }

            // The button of the requested date gets only a right margin of one line width, others
            // one line width on each side; the width set later subtracts these margins.
            if (isSelected) {
                buttonParams.setMargins(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.cal_vert_line_width_122e51b), 0);

            } else {
                buttonParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.cal_vert_line_width_122e51b), 0, activity.getResources().getDimensionPixelSize(R.dimen.cal_vert_line_width_122e51b), 0);
            }

            //// Day container
            final DayLinearLayout dayContainer
                    = new DayLinearLayout(activity
                                          , c.get(Calendar.YEAR)
                                          , c.get(Calendar.MONTH)
                                          , c.get(Calendar.DAY_OF_MONTH)
                                          , barred);

            // Set content description
            dayContainer.setContentDescription("dayCont" + counter);

            // A line-width padding on each side of the column, with the fixed day background
            // colour.
            dayContainer.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.cal_vert_line_width_122e51b), 0, activity.getResources().getDimensionPixelSize(R.dimen.cal_vert_line_width_122e51b), 0);
            dayContainer.setBackgroundColor(activity.getResources().getColor(R.color.day_background_123d48a));
            dayContainer.setGravity(Gravity.TOP);

            // Fills the column and returns its sub column count, 0 for a day without appointments,
            // which picks the width handling below.
            int subColCount = populateDay(activity, helper, prefs, handler, backgrounds, servantNames, dayContainer, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), R.integer.calendar_day_count, slotCount);

            double factor;

            if (scale == 1f) {
                factor = 0.85;
            } else {
                factor = 0.75;
            }

            // Header text is divided by zoom * factor, e.g. 20 px at zoom 1 becomes 20 / 0.85,
            // about 23 px, and at zoom 2 becomes 20 / 1.5, about 13 px.
            calendarDayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (calendarDayButton.getTextSize()/(scale*factor)));

            // The header button and its column are added in one runnable, after the posts
            // populateDay made, so both rows keep matching child order.
            handler.post(new Runnable() {
                public void run() {

                    headerRow.addView(calendarDayButton, buttonParams);
                    row.addView(dayContainer);
                }
            });

            if (subColCount == 0) {

                int mainButtonWidth = activity.getResources().getDimensionPixelSize(R.dimen.day_duration_cell_width_122g51ar14);

                final LinearLayout.LayoutParams emptyDayParams = new LinearLayout.LayoutParams(mainButtonWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                // Empty days get the cell width plus two line widths, divided by zoom, e.g. (60 +
                // 2) / 1 = 62 px.
                emptyDayParams.width = (int) ((emptyDayParams.width + activity.getResources().getDimensionPixelSize(R.dimen.cal_vert_line_width_122e51b) * 2) / scale);

                handler.post(new Runnable() {
                    public void run() {

                        dayContainer.setLayoutParams(emptyDayParams);
                        // The header button matches the column width less its own margins, so 62
                        // px with 1 px margins each side leaves 60 px.
                        calendarDayButton.setWidth(emptyDayParams.width - buttonParams.leftMargin - buttonParams.rightMargin);

                    }
                });

            } else {

                handler.post(new Runnable() {
                    public void run() {

                        // Posted, so it reads the container width that populateDay set at its end
                        // and subtracts the button's margins.
                        calendarDayButton.setWidth(dayContainer.getLayoutParams().width - buttonParams.leftMargin - buttonParams.rightMargin);
                    }
                });

            }

            // A tap resets all header colours, marks the tapped button, updates matching barred
            // columns, tells the activity the new date and rebuilds through
            // ScheduleUtils.refreshDay.
            calendarDayButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Every WeekDayButton in the header gets the plain text colour before the
                    // tapped one is recoloured below.
                    for (int i = 0; i < headerRow.getChildCount(); i++) {

                        if (headerRow.getChildAt(i) instanceof WeekDayButton) {

                            boolean isBarred = ((WeekDayButton) headerRow.getChildAt(i)).barred;
                            ((Button) headerRow.getChildAt(i)).setTextColor(activity.getResources().getColor(R.color.calendar_button_text_color));
                        }
                    }

                    // Only barred day columns are compared with the tapped button's year, month
                    // and day; a match is selected and the others deselected.
                    for (int i = 0; i < row.getChildCount(); i++) {

                        if (row.getChildAt(i) instanceof DayLinearLayout && ((DayLinearLayout) row.getChildAt(i)).isBarred()) {

                            if (((DayLinearLayout) row.getChildAt(i)).year == ((WeekDayButton) view).year && ((DayLinearLayout) row.getChildAt(i)).month == ((WeekDayButton) view).month && ((DayLinearLayout) row.getChildAt(i)).day == ((WeekDayButton) view).day) {

                                ((DayLinearLayout) row.getChildAt(i)).select();
                            } else {

                                ((DayLinearLayout) row.getChildAt(i)).deselect();

                            }
                        }
                    }

                    ((WeekDayButton) view).setTextColor(activity.getResources().getColor(R.color.calendar_243e784));

                    ((CsAppMl21Activity) activity).setSelectedDate(((WeekDayButton) view).year, ((WeekDayButton) view).month, ((WeekDayButton) view).day);

                    ((CsAppMl21Activity) activity).refreshSelectedDate();

                    // The refresh gets the dayCount captured for this build, so the rebuilt view
                    // covers the same number of days.
                    ScheduleUtils.refreshDay((CsAppMl21Activity) activity, helper, prefs, handler, ((WeekDayButton) view).year, ((WeekDayButton) view).month, ((WeekDayButton) view).day, dayCount);
                }

            });
            calendarDayButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ((CsAppMl21Activity) activity).showDayPopup(((WeekDayButton) view).year, ((WeekDayButton) view).month, ((WeekDayButton) view).day, view, activity);

                    // Returning false leaves the long press unconsumed after the day popup is
                    // shown.
                    return false;
                }
            });

            dayContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // On ACTION_DOWN the touched y is stored on the column and the nearest slot is
                    // highlighted. Returning false lets the view's own touch handling go on, which
                    // the long click listener below relies on.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((DayLinearLayout) v).touchY = event.getY();

                        CalendarViewBuilder.highlightHour(activity, (DayLinearLayout) v, event.getY());

                        return false;
                    }

                    // Lifting the finger clears the slot highlight that ACTION_DOWN set.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        CalendarViewBuilder.clearHourSelection(activity);
                        return false;
                    }

                    return false;
                }
            });

            // A long press on a day column opens the free-place popup for that view and returns
            // false.
            dayContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ((CsAppMl21Activity) activity).showFreePlacePopup(view);

                    LinearLayout timeAndDateSelectionDynLayoutTimeFrames = (LinearLayout) activity.findViewById(R.id.timeAndDateSelectionDynLayoutTimeFrames);
                    Calendar selectedDate = Calendar.getInstance();

                    selectedDate.set(Calendar.YEAR, ((DayLinearLayout) view).year);
                    selectedDate.set(Calendar.YEAR, ((DayLinearLayout) view).month);
                    selectedDate.set(Calendar.YEAR, ((DayLinearLayout) view).day);

                    selectedDate.set(Calendar.HOUR_OF_DAY, 1);

                    for (int i = 0; i < timeAndDateSelectionDynLayoutTimeFrames.getChildCount(); i++) {

                        boolean isButton = timeAndDateSelectionDynLayoutTimeFrames.getChildAt(i) instanceof Button;
                    }

                    return false;
                }
            });

            // The trailing divider after each day, so every column has a divider on both sides.
            addColumnDividers(activity, handler, row, headerRow);

        }
        //end day loop

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted last, after every day's posts, so the padding reset runs once the row has
                // been rebuilt.
                row.setPadding(0, 0, 0, 0);
            }
        });

    }

}
