/*
 * Lets the user create or edit one appointment row and save it. The intent extra appointment_db_id
 * picks the mode: -1 means a new appointment, any other value means an existing row. onCreate
 * reads the intent and wires the listeners. Each onStart reloads settings and customers, then
 * either fills fields from the stored row through loadAppointment or applies defaults. Fields use
 * sentinels (-1, -2, "?", "-1") so that values already picked in child screens are not overwritten
 * on restart. Date, time, customer, servant, service and map screens report back through
 * onActivityResult. handleButtonClick validates the form, runs the alarm-permission chain, then
 * updates or inserts the row, refreshes reminders and finishes.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import app.reservations.cache.ActivityBanner;
import app.reservations.cache.AvailabilityChecker;
import app.reservations.cache.ConfirmDialog;
import app.reservations.cache.ContactActions;
import app.reservations.cache.CustomerAdapter;
import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.DbLockHelper;
import app.reservations.cache.DefaultValues;
import app.reservations.cache.EventLogger;
import common.FeatureFlags;
import app.reservations.cache.IdNameMap;
import app.reservations.cache.ItemActionMenu;
import app.reservations.cache.LocationTask;
import app.reservations.cache.OptionsPopup;
import app.reservations.cache.PermissionHelper;
import app.reservations.cache.PremiumChecker;
import app.reservations.cache.ReportBuilder;
import app.reservations.cache.ReportEntry;
import app.reservations.cache.ReservationPopup;
import app.reservations.cache.ReservationRecord;
import app.reservations.cache.ReservationRepository;
import cache.ResourceHelper;
import app.reservations.cache.ThemeUtils;
import app.reservations.cache.ResourcePicker;
import app.reservations.cache.ReservationDataLoader;
import app.reservations.cache.TimeFilterHelper;

import alarms.AlarmPermission;
import alarms.ReminderScheduler;

import permissions.NotificationPermission;

import widgets.ColoredTextView;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.map.ReservationMapHelper;
import gmin.app.reservations.hr2g.free.timeline_rsv.ActTimeLineRsv;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Field sentinels: -1 for date, time, servant and location parts means "not set"; -2 for the two
 * priorities means "not yet loaded"; "?" for serviceIds and "-1" for selectedCustomerIds mean "not
 * yet read from the row". loadAppointment and onStart fill a field only while it still holds its
 * sentinel.
 */
public class AddAppointmentActivity extends ComponentActivity{
    /**
     * The activity itself, typed as ComponentActivity, for helpers and inner listeners that need a
     * context or findViewById.
     */
    private final ComponentActivity context = this;
    private DatabaseHelper database;
    private DatabaseInitializer settingsLoader;
    /**
     * Static settings row, re-read in onCreate and again in every onStart. Listeners check its
     * confirm-for-new-reservations column for "N" to hide or disable the second reminder.
     */
    static ContentValues settings;
    static String appointmentTable;
    /**
     * Customer chosen in the autocomplete box, or -1. The add button uses it to choose between the
     * customer list and the customer editor. Any keystroke resets it to -1 until afterTextChanged
     * finds an exact name match.
     */
    static long selectedCustomerId;
    /**
     * Request codes for the service picker and the exact-alarm settings screen, matched in
     * onActivityResult.
     */
    private final int requestServiceSelect = 43612;
    private final int requestExactAlarm = 43613;
    /** Set when a settings screen of the permission chain came back without its grant. */
    private boolean grantDeclined = false;
    /**
     * Request code for MapItemLocationAct, used by both the location button and the
     * customer-location popup action.
     */
    private final int requestMapLocation = 43615;
    private final int flagOne=1;
    private final int flagTwo=2;
    /**
     * The plain int fields below hold the edited date and time. Month follows Calendar numbering,
     * since it is passed straight to Calendar.set.
     */
    private int stepSize = 1;
    EditText titleInput;
    EditText notesInput;
    AutoCompleteTextView customerInput;
    /**
     * Static map from customer id to "first last" name. loadCustomers rebuilds it from scratch,
     * starting with a -1 placeholder, and setupCustomerInput builds the dropdown from it.
     */
    private static IdNameMap customerIdMap = new IdNameMap();
    private static ArrayAdapter customerAdapter;
    private static String customerNames[];
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * Length chosen from the duration popup. -1 makes onStart compute a default for a new
     * appointment. The saved row gets -1 in its duration column; this field only feeds the change
     * check in handleButtonClick.
     */
    private int durationMinutes = -1;
    private int endHour;
    private int endMinute;
    /**
     * Static id of the edited row; -1 while creating a new appointment. It gates deleting, the
     * scratch-row handling and update versus insert on save.
     */
    private static long appointmentId;
    /**
     * Becomes true once a picker returns a date or time that differs from the one sent. It resets
     * text colors, adds y/m/d to the result intent, and turns the saved type back to regular.
     */
    static boolean dateChanged=false;
    /**
     * True when the loaded row has the special-reminder type. Delete refuses such rows, and a date
     * change skips the reminder update with mode 2 for them.
     */
    private boolean isSpecialDay;
    /**
     * Reminder choices for the two alarm rows. -2 means not loaded yet, -1 means none.
     * checkAlarmPermissions runs its chain only when at least one is not -1.
     */
    int priorityOne = -2;
    int priorityTwo = -2;
    /**
     * Assigned servant. -1 makes handleButtonClick refuse to save.
     */
    long servantId = -1;
    /**
     * Keeps the notes_servants label in sync with the further servants stored on ownerId's row. It
     * is stopped in onDestroy.
     */
    LocationTask servantLabel;
    String locationText="";
    /**
     * Comma-separated customer ids, for example "3,7,9". An empty string means no customers; "-1"
     * means not yet loaded from the row.
     */
    String selectedCustomerIds="-1";
    /**
     * Comma-separated service ids, or "?" until loaded. Save skips the service column while it is
     * still "?".
     */
    String serviceIds="?";
    private ActivityBanner adsLoader;
    private AdView adController;
    /**
     * Location as picked on the map. A value of -1 for both means none. It is mirrored in the
     * pref_x_latitude/pref_x_longitude preferences that onResume reads back.
     */
    double latitude=-1;
    double longitude=-1;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Customer row clicked last. onRequestPermissionsResult clicks it again once a grant succeeds,
     * so the popup that needed the permission opens without a second tap.
     */
    private LinearLayout pendingView = null;
    /**
     * Row whose request id, sequence number and further servants ResourcePicker edits. For an
     * existing appointment it is that appointment's id; for a new one it is the scratch row set up
     * by createNewAppointment.
     */
    long ownerId = 0;


    /**
     * Re-applies the theme to the scroll view after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.applyViewTheme(context,R.id.add_appointment_scrollview);
    }

    /**
     * Dispatches each child screen's result by request code. The checks are separate ifs and not
     * an else chain, so only the explicit returns stop later branches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ){
        super.onActivityResult(requestCode, resultCode, data );
        // Both the map flow and the save flow show the wait overlay before leaving the screen, so
        // it is hidden here on any return.
        try {
            ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.GONE);
        }
        catch(Exception e){}
        // Records whether the exact-alarm grant is still missing, so onResume does not reopen the
        // settings screen the user just left.
        if(requestCode==requestExactAlarm)
            grantDeclined = !((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
        // 9999 is the app notification settings screen opened by checkAlarmPermissions and
        // onRequestPermissionsResult. This check runs before the result-code test, so it applies
        // whatever code that screen returns.
        if(requestCode==9999)
            grantDeclined = !NotificationManagerCompat.from(context).areNotificationsEnabled();
        // Results without RESULT_OK are ignored from here on.
        if(resultCode!=Activity.RESULT_OK)
            return;

        // Date picker result. A result missing y, m or d, or with a year outside 1971 to 2100, is
        // dropped.
        if(requestCode==13926) {
            if (data.getIntExtra("y",-1)==-1||data.getIntExtra("m",-1)==-1||data.getIntExtra("d",-1)==-1||data.getIntExtra("y",-1)<1971||data.getIntExtra("y",-1)>2100)
                return;

            // svi echoes the view id the request was made for. Only the date button's id is
            // handled here.
            if(data.getIntExtra("svi",-1)==R.id.timeviews_1) {
                year = data.getIntExtra("y", -1);
                month = data.getIntExtra("m", -1);
                day = data.getIntExtra("d", -1);

                // The result counts as a change only when it differs from its own fy/fm/fd extras.
                // Only a real change sets dateChanged and redraws the labels.
                if(year!=data.getIntExtra("fy",-1)||month!=data.getIntExtra("fm",-1)||day!=data.getIntExtra("fd",-1)) {
                    dateChanged=true;
                    updateDateTimeViews();
                }
            }
        }

        // Time picker result, shared by the start-time and end-time rows. svi tells which one was
        // edited.
        if(requestCode==12763){
            if(data.getIntExtra("h",-1)==-1||data.getIntExtra("m",-1)==-1)
                return;
            if(data.getIntExtra("svi",-1)==R.id.ti) {
                // The old span is measured before the start is replaced, so the end keeps the same
                // distance. Example: 09:00 to 10:30 is 90 minutes; picking 14:00 as start moves
                // the end to 15:30 through cal.add.
                int duration=DateFormatter.minutesBetween(hour,minute,endHour,endMinute);
                hour = data.getIntExtra("h", -1);
                minute = data.getIntExtra("m", -1);
                if(hour!=data.getIntExtra("fh",-1)||minute!=data.getIntExtra("fm",-1)) {

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.SECOND, 0);
                    cal.set(year, month, day, hour, minute);
                    cal.add(Calendar.MINUTE, duration);
                    endHour = cal.get(Calendar.HOUR_OF_DAY);
                    endMinute = cal.get(Calendar.MINUTE);


                    dateChanged=true;
                    updateDateTimeViews();
                    updateDurationView();
                }
            }
            else if(data.getIntExtra("svi",-1)==R.id.timeviews_2) {
                endHour = data.getIntExtra("h", -1);
                endMinute = data.getIntExtra("m", -1);
                if(endHour!=data.getIntExtra("fh",-1)||endMinute!=data.getIntExtra("fm",-1)) {
                    dateChanged=true;
                    updateDateTimeViews();
                    updateDurationView();
                }
            }

            // A span of zero or fewer minutes colors the end time red. handleButtonClick refuses
            // to save in the same case.
            if(DateFormatter.minutesBetween(hour,minute,endHour,endMinute)<=0)
                ((TextView)findViewById(R.id.timeviews_2)).setTextColor(ThemeUtils.resolveColor(context,R.attr.semiredlight));
            else
                ((TextView)findViewById(R.id.timeviews_2)).setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontrastwhite));
        }

        // Customer editor result. The list is reloaded first so a newly created customer shows in
        // the autocomplete. A result without user_db_id finishes this screen as well.
        if(requestCode==getResources().getInteger(R.integer.requestcode_create_customer)) {
            loadCustomers();

            selectedCustomerId=data.getLongExtra("user_db_id",-1);
            if(selectedCustomerId==-1) {
                finish();
            }
            else {
                // The returned id is appended only if it is not already listed, and an empty list
                // gets the bare id. Example: "3,7" plus 9 gives "3,7,9"; "" plus 9 gives "9".
                if(ReservationDb.parseIdList(selectedCustomerIds).contains(selectedCustomerId)==false) {
                    if(selectedCustomerIds.length()==0)
                        selectedCustomerIds=""+selectedCustomerId;
                    else
                        selectedCustomerIds=""+selectedCustomerIds+","+selectedCustomerId;
                }

                // Posted so the reset runs after this result is handled. Clearing the input fires
                // the text watcher, which sets the add button back to its plus icon before the
                // rows are rebuilt.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        selectedCustomerId = -1;
                        customerInput.setText("");

                        loadItems(selectedCustomerIds);
                    }
                });
            }
        }

        // Servant editor result. The returned id is adopted only when no servant was chosen. The
        // servant is then reloaded so a changed name or color shows, and the return skips the
        // remaining branches.
        if(requestCode==getApplicationContext().getResources().getInteger(R.integer.requestcode_create_servant)) {
            if(servantId==-1)
                servantId = data.getLongExtra("servant_db_id",-1);
            loadServant(servantId);
            return;
        }

        // Free-text editor result. dcn names the column the text belongs to and t carries the
        // text, which goes into the notes or the location field.
        if(requestCode==getResources().getInteger(R.integer.requestcode_freetext_input)) {
            if(data.getStringExtra("dcn").equals(context.getString(R.string.db_column_appointment_notes))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText)findViewById(R.id.notesinput)).setText(data.getStringExtra("t"));
                    }
                });
            } else if(data.getStringExtra("dcn").equals(context.getString(R.string.db_column_appointment_location_text))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText)findViewById(R.id.text_location)).setText(data.getStringExtra("t"));
                    }
                });
            }
        }

        // Multi-select popup result. iss replaces the whole customer list; an empty iss clears it.
        if(requestCode==context.getResources().getInteger(R.integer.requestcode_popup_check_menu)) {
            if(data.hasExtra("iss")==false)
                return;

            if(data.getStringExtra("iss").isEmpty()==false) {
                ArrayList<Long> selectedIds = ReservationDb.parseIdList(data.getStringExtra("iss"));
                for(int i=0;i<selectedIds.size();i++){
                    if(selectedIds.get(i)==-1){
                        selectedIds.remove(i);
                    }
                }
                // The popup result, without the -1 placeholder, replaces the whole customer list.
                selectedCustomerIds = TextUtils.join(",", selectedIds);
            }
            else
                selectedCustomerIds = data.getStringExtra("iss");
        }

        // Service picker result. svi holds the new id list, and the visible service rows are
        // rebuilt from it.
        if(requestCode ==requestServiceSelect){
            if(data!=null) {
                if(data.hasExtra("svi")==true) {
                    serviceIds = data.getStringExtra("svi");
                    showServices();
                }
            }
        }

        // Map result. onResume runs after this callback and reassigns both fields from the
        // pref_x_latitude/pref_x_longitude preferences.
        if(requestCode ==requestMapLocation){
            if(data!=null) {
                if(data.hasExtra("lat")&&data.hasExtra("lng")) {
                    latitude = data.getDoubleExtra("lat", -1);
                    longitude = data.getDoubleExtra("lng", -1);
                }
            }
        }

        // Customer list result. pid is appended with the same no-duplicate rule as above; a pid of
        // -1 stops processing.
        if(requestCode==context.getResources().getInteger(R.integer.requestcode_add_customer_contact)) {
            loadCustomers();
            if(data!= null) {
                if(data.hasExtra("pid")) {
                    if(data.getLongExtra("pid", -1) == -1)
                        return;
                    long customerId = data.getLongExtra("pid", -1);
                    if(ReservationDb.parseIdList(selectedCustomerIds).contains(customerId)==false) {
                        if(selectedCustomerIds.length()==0)
                            selectedCustomerIds=""+customerId;
                        else
                            selectedCustomerIds=""+selectedCustomerIds+","+customerId;
                    }
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            selectedCustomerId = -1;
                            customerInput.setText("");

                            loadItems(selectedCustomerIds);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the form from the stored row. Each field is taken from the row only while it still
     * holds its sentinel, so a date passed in the intent or a value already picked in a child
     * screen wins over the stored one. Example: if the intent carried a day, that day is kept and
     * the stored day ignored. On its first run it also snapshots the loaded values into the
     * original* fields.
     */
    private void loadAppointment( long appointmentId){
        String[] requestedColumns = new String[] {
                getResources().getString(R.string.db_column_appointment_year),
                getResources().getString(R.string.db_column_appointment_month),
                getResources().getString(R.string.db_column_appointment_day),
                getResources().getString(R.string.db_column_appointment_start_hour),
                getResources().getString(R.string.db_column_appointment_start_minutes),
                getResources().getString(R.string.db_column_appointment_end_hour),
                getResources().getString(R.string.db_column_appointment_end_minutes),
                getResources().getString(R.string.db_column_appointment_duration_min),
                getResources().getString(R.string.db_column_appointment_title),
                getResources().getString(R.string.db_column_appointment_notes),
                getResources().getString(R.string.db_column_appointment_servant_id),
                getResources().getString(R.string.db_column_appointment_type),
                getResources().getString(R.string.db_column_appointment_priority_1),
                getResources().getString(R.string.db_column_appointment_priority_2),
                getResources().getString(R.string.db_column_appointment_location_text),
                getResources().getString(R.string.db_column_appointment_customer_ids),
                getResources().getString(R.string.db_column_appointment_service_ids),
                getResources().getString(R.string.db_column_appointment_geoloc_lat),
                getResources().getString(R.string.db_column_appointment_geoloc_lng)
        };
        String[] selArgs = new String[] {appointmentId+""};
        // Selects the single row whose _id equals appointmentId from the appointment table.
        Cursor cursor = database.getReadableDatabase().query(appointmentTable, requestedColumns, "_id = ?", selArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            if(year==-1)
                year = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_column_appointment_year)));
            if(month==-1)
                month = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_column_appointment_month)));
            if(day==-1)
                day = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_column_appointment_day)));

            if(hour==-1)
                hour = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_column_appointment_start_hour)));
            if(minute==-1)
                minute = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_column_appointment_start_minutes)));

            if (endHour == -1)
                endHour = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_column_appointment_end_hour)));

            if (endMinute == -1)
                endMinute = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_column_appointment_end_minutes)));
            if (durationMinutes == -1)
                durationMinutes = cursor.getInt(cursor.getColumnIndex(getString(R.string.db_column_appointment_duration_min)));

            // Stored coordinates are loaded only when none were picked. They are written to the
            // same preferences onResume reads, so they survive the following resume.
            if(latitude==-1&&longitude==-1) {
                latitude = cursor.getDouble(cursor.getColumnIndex(getString(R.string.db_column_appointment_geoloc_lat)));
                longitude = cursor.getDouble(cursor.getColumnIndex(getString(R.string.db_column_appointment_geoloc_lng)));
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat(getString(R.string.pref_x_latitude), new Float(latitude));
                editor.putFloat(getString(R.string.pref_x_longitude), new Float(longitude));
                editor.commit();
                ((ImageView) findViewById(R.id.locbutton)).setImageResource(ThemeUtils.resolveResourceId(context, R.attr.locpinsm));
            }
            else
                ((ImageView)findViewById(R.id.locbutton)).setImageResource(ThemeUtils.resolveResourceId(context,R.attr.locpinsmw));
            // "?" means no service list was picked yet, so the stored one is used.
            if(serviceIds.equals("?"))
                serviceIds = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.db_column_appointment_service_ids)));

            // Each priority is read only while still -2. The label and icon are refreshed either
            // way so they match the field.
            if(priorityOne == -2)
                priorityOne=cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.db_column_appointment_priority_1)));
            ((TextView)findViewById(R.id.alarm_one)).setText(TimeFilterHelper.getFilterLabel(context, priorityOne));
            updatePriorityOneIcon();

            if(priorityTwo == -2)
                priorityTwo=cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.db_column_appointment_priority_2)));
            ((TextView)findViewById(R.id.addalarm_btn)).setText(TimeFilterHelper.getFilterLabel(context, priorityTwo));
            updatePriorityTwoIcon();

            String notes=cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.db_column_appointment_notes)));

            // Title and notes are filled only when the input is blank, so text typed before a
            // restart is not replaced.
            if(titleInput.getText().toString().trim().length()==0)
                titleInput.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.db_column_appointment_title))));

            if(notesInput.getText().toString().trim().length()==0)
                notesInput.setText(notes);

            // Calendar at the appointment start, used only to build the header label.
            Calendar cal=Calendar.getInstance();
            cal.set(year,month,day,hour,minute,0);

            int type=cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_column_appointment_type)));
            // A special-reminder row shows its times in black and its header in red, wrapped in
            // "** ... **". updateDateTimeViews keeps that marker for as long as dateChanged stays
            // false.
            if(type==getApplicationContext().getResources().getInteger(R.integer.appointment_type_special_reminder)) {
                ((Button) findViewById(R.id.timeviews_1)).setTextColor(ThemeUtils.resolveColor(context, R.attr.themecontrastblack));
                ((TextView) findViewById(R.id.timeviews_2)).setTextColor(ThemeUtils.resolveColor(context, R.attr.themecontrastblack));
                ((TextView) findViewById(R.id.ti)).setTextColor(ThemeUtils.resolveColor(context, R.attr.themecontrastblack));
                ((TextView) findViewById(R.id.textviews)).setTextColor(ThemeUtils.resolveColor(context, R.attr.themehighlightred));
                ((TextView) findViewById(R.id.textviews)).setText("** "+ DateFormatter.formatDayName(getApplicationContext(),cal)+" - "+DateFormatter.formatDate(getApplicationContext(),cal)+" - "+DateFormatter.formatYear(getApplicationContext(),cal)+" **");
                isSpecialDay=true;
            }
            else {
                ((Button) findViewById(R.id.timeviews_1)).setTextColor(ThemeUtils.resolveColor(context, R.attr.themecontrastwhite));
                ((TextView) findViewById(R.id.timeviews_2)).setTextColor(ThemeUtils.resolveColor(context, R.attr.themecontrastwhite));
                ((TextView) findViewById(R.id.ti)).setTextColor(ThemeUtils.resolveColor(context, R.attr.themecontrastwhite));
                ((TextView) findViewById(R.id.textviews)).setTextColor(ThemeUtils.resolveColor(context, R.attr.themecontrastwhite));
                ((TextView) findViewById(R.id.textviews)).setText(DateFormatter.formatDayName(getApplicationContext(),cal)+" - "+DateFormatter.formatDate(getApplicationContext(),cal)+" - "+DateFormatter.formatYear(getApplicationContext(),cal));
            }

            // "-1" means the customer list was never loaded, so the stored list is taken.
            if(selectedCustomerIds.equals("-1"))
                selectedCustomerIds=cursor.getString(cursor.getColumnIndex(context.getString(R.string.db_column_appointment_customer_ids)));
            loadItems(selectedCustomerIds);

            // The stored servant is loaded only when none was chosen.
            if(servantId==-1)
                loadServant(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.db_column_appointment_servant_id))));

            // The location text is filled only when the field is blank.
            if(((EditText)findViewById(R.id.text_location)).getText().toString().trim().length()==0 )
                ((EditText)findViewById(R.id.text_location)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.db_column_appointment_location_text))));
        }

        // Also runs when no row matched, so the current selection is still drawn.
        loadItems(selectedCustomerIds);

        if(cursor!=null)
            cursor.close();

        // The snapshot is taken once per activity instance; later onStart runs find non-null
        // values and keep them. handleButtonClick compares the current fields with it to decide
        // whether to log an extra event.
        if(originalYear == null)
            originalYear = new Integer(year);
        if(originalMonth == null)
            originalMonth = new Integer(month);
        if(originalDay == null)
            originalDay = new Integer(day);
        if(originalHour == null)
            originalHour = new Integer(hour);
        if(originalMinute == null)
            originalMinute = new Integer(minute);
        if(originalEndHour == null)
            originalEndHour = new Integer(endHour);
        if(originalEndMinute == null)
            originalEndMinute = new Integer(endMinute);
        if(originalDuration == null)
            originalDuration = new Integer(durationMinutes);
        if(originalServantId == null)
            originalServantId = new Long(servantId);
        if(originalSpecialDay == null)
            originalSpecialDay = new Boolean(isSpecialDay);
    }

    /**
     * Rebuilds customerIdMap from every customer row as "first last", then rebuilds the
     * autocomplete from it. It always returns true.
     */
    private boolean loadCustomers(){
        IdNameMap customers = new IdNameMap();
        String table = getApplicationContext().getResources().getString(R.string.db_table_customers);
        String[] requestedColumns = new String[] {
                "_id",
                getApplicationContext().getResources().getString(R.string.db_column_customer_name),
                getApplicationContext().getResources().getString(R.string.db_column_customer_first_name)
        };
        Cursor cursor = database.getReadableDatabase().query(table, requestedColumns, null, null, null, null, null, null);

        // The map is cleared before refilling, so reloading does not keep customers deleted
        // meanwhile.
        customerIdMap.clear();
        customerIdMap.addPlaceholder(-1L);

        if (cursor != null && cursor.moveToFirst()) {
            Long id=new Long(0);
            do {
                id=cursor.getLong(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_column_customer_first_name)))+" "+
                        cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_column_customer_name)));

                customerIdMap.put(id, name);
            } while (cursor.moveToNext());
        }

        if(cursor!=null)
            cursor.close();

        setupCustomerInput();

        return true;
    }

    /**
     * Rebuilds the service list. A normal entry gives two rows, name then description. An entry
     * whose name equals the marker string gives one row prefixed with svl_business.
     */
    private void showServices(){
       // The rows come from ReportBuilder for the current serviceIds string.
       ReportBuilder reportBuilder = new ReportBuilder();
       ArrayList<ReportEntry> entries = reportBuilder.buildReport(context, database, serviceIds);

       ((LinearLayout)findViewById(R.id.service_list)).removeAllViews();

        for(ReportEntry e:entries){
            if(e.getName().equals("S00R00U00N")==false){
                e.getName();
                TextView tv = new TextView(context);
                ThemeUtils.applyTextStyle(context, tv, R.style.text_medium_title);
                tv.setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontrastwhite));
                tv.setSingleLine();
                // Name rows are indented by twice the text padding and description rows by four
                // times, so each description sits under its name.
                tv.setPadding( context.getResources().getDimensionPixelSize(R.dimen.text_padding)*2,context.getResources().getDimensionPixelSize(R.dimen.text_padding)/2,context.getResources().getDimensionPixelSize(R.dimen.text_padding),context.getResources().getDimensionPixelSize(R.dimen.text_padding)/2 );
                tv.setText(e.getName());

                TextView descriptionTv = new TextView(context);
                ThemeUtils.applyTextStyle(context, descriptionTv, R.style.text_medium_title);
                descriptionTv.setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontrastwhite));
                descriptionTv.setPadding( context.getResources().getDimensionPixelSize(R.dimen.text_padding)*4,context.getResources().getDimensionPixelSize(R.dimen.text_padding)/2,context.getResources().getDimensionPixelSize(R.dimen.text_padding),context.getResources().getDimensionPixelSize(R.dimen.text_padding)/2 );
                descriptionTv.setText(e.getDescription());

                ((LinearLayout)findViewById(R.id.service_list)).addView(tv);

                ((LinearLayout)findViewById(R.id.service_list)).addView(descriptionTv);
            }
            else{
                TextView tv = new TextView(context);
                ThemeUtils.applyTextStyle(context, tv, R.style.text_medium_title);
                tv.setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontraston));
                tv.setSingleLine();
                tv.setPadding( context.getResources().getDimensionPixelSize(R.dimen.text_padding)*2,context.getResources().getDimensionPixelSize(R.dimen.text_padding)/2,context.getResources().getDimensionPixelSize(R.dimen.text_padding),context.getResources().getDimensionPixelSize(R.dimen.text_padding)/2 );

                // The marker entry shows only its description, after the svl_business label, in
                // one single-line row.
                String itemName=getString(R.string.svl_business)+"  "+e.getDescription();

                tv.setText(itemName);
                ((LinearLayout)findViewById(R.id.service_list)).addView(tv);
            }
        }
    }

    /**
     * Redraws the start, end and header labels from the fields. The date button shows the day of
     * month, short month name and four-digit year in the default locale.
     */
    private void updateDateTimeViews(){
        Calendar cal=Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        String dateLabel=String.format(Locale.getDefault(),"%te %tb %tY", cal, cal, cal);

        ((Button)findViewById(R.id.timeviews_1)).setText(dateLabel);
        ((TextView)findViewById(R.id.ti)).setText(DateFormatter.formatTime(context,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE)));

        // After any change the special-reminder colors are dropped, and all labels return to the
        // normal color.
        if(dateChanged==true) {
            ((Button)findViewById(R.id.timeviews_1)).setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontrastwhite));
            ((TextView) findViewById(R.id.ti)).setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontrastwhite));
            ((TextView) findViewById(R.id.timeviews_2)).setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontrastwhite));
            ((TextView) findViewById(R.id.textviews)).setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontrastwhite));
        }

        // The "**" marker of a special-reminder header is kept only while nothing was changed;
        // after a change the header is rebuilt without it.
        if(dateChanged==false&&((TextView)findViewById(R.id.textviews)).getText().toString().contains("**")) {
            ((TextView) findViewById(R.id.textviews)).setText("** "+ DateFormatter.formatDayName(getApplicationContext(),cal)+" - "+DateFormatter.formatDate(getApplicationContext(),cal)+" - "+DateFormatter.formatYear(getApplicationContext(),cal)+" **");
        }
        else {
            ((TextView) findViewById(R.id.textviews)).setText(DateFormatter.formatDayName(getApplicationContext(),cal)+" - "+DateFormatter.formatDate(getApplicationContext(),cal)+" - "+DateFormatter.formatYear(getApplicationContext(),cal));
        }

        // The same calendar is reused with the end hour and minute, because only the time part is
        // shown for the end.
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);
        ((TextView)findViewById(R.id.timeviews_2)).setText(DateFormatter.formatTime(context,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE)));
    }

    /**
     * Shows the start-to-end difference, not durationMinutes, so the label also follows end times
     * picked directly.
     */
    private void updateDurationView(){
        ((TextView)context.findViewById(R.id.alarm_two)).setText(DateFormatter.formatDuration(context, DateFormatter.minutesBetween(hour,minute,endHour,endMinute) ));
    }

    /**
     * Sets the first reminder's icon from its current choice; the second reminder uses the same
     * helper below.
     */
    private void updatePriorityOneIcon() {
        ImageView iv=(ImageView)findViewById(R.id.alarm_one_image);
        iv.setImageResource( TimeFilterHelper.getFilterIconRes(context, priorityOne) );
    }

    private void updatePriorityTwoIcon() {
        ImageView iv=(ImageView)findViewById(R.id.addalarm_image);
        iv.setImageResource( TimeFilterHelper.getFilterIconRes(context, priorityTwo) );
    }


    /**
     * Shows the servant on the team button, using its color as background and its names as text.
     * If the servant cannot be loaded, both the button and servantId stay as they were. Otherwise
     * the field is assigned last, so only a servant that loaded is adopted.
     */
    private void loadServant(long servantId) {
        ContentValues servant = DefaultValues.loadValues(servantId,context,database);
        if(servant==null)
            return;

        ((Button) context.findViewById(R.id.teamaddbtn)).setBackgroundResource(DefaultValues.getBackgroundRes(context, servant.getAsInteger(context.getString(R.string.db_column_servant_color_code))));
        ((Button) context.findViewById(R.id.teamaddbtn)).setTextColor(Color.WHITE);
        ((Button) context.findViewById(R.id.teamaddbtn)).setText(servant.getAsString(context.getString(R.string.db_column_servant_first_name)) +  servant.getAsString(context.getString(R.string.db_column_servant_name)));
        this.servantId = servantId;
    }


    /**
     * Rebuilds the customer rows. Each loaded record whose id is in customerIds becomes a row with
     * a color mark and a name. Tapping a row opens the action popup, whose choices go to
     * itemCallback.
     */
    private void loadItems(String customerIds) {
        LinearLayout.LayoutParams llpButtonListings;
        llpButtonListings = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        llpButtonListings.topMargin = 0;
        llpButtonListings.bottomMargin = 0;

        ((LinearLayout) findViewById(R.id.customer_scroller)).removeAllViews();

        // Records are loaded in full and then filtered by the id list. An id with no record
        // produces no row.
        ArrayList<ReservationRecord> customers = ReservationDataLoader.queryRideSummaryRecords(context, database);
        final ArrayList<Long> idsSelected = ReservationDb.parseIdList(customerIds);

        if(customers==null)
            return;

        for (final ReservationRecord customer : customers){
            if(idsSelected.contains(customer.getId())==false)
                continue;

            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            rowParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_listings) *4;
            rowParams.rightMargin= context.getResources().getDimensionPixelSize(R.dimen.margin_listings) *2;

            LinearLayout row=new LinearLayout(context);
            row.setPadding(getResources().getDimensionPixelSize(R.dimen.box_padding), getResources().getDimensionPixelSize(R.dimen.button_padding), getResources().getDimensionPixelSize(R.dimen.box_padding), getResources().getDimensionPixelSize(R.dimen.button_padding));
            row.setLayoutParams(rowParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(R.drawable.textbutton_beige);

            row.setClickable(true);

            View colorMark=new View(context);

            // The mark color comes from the servant stored on the customer record.
            ContentValues servant = DefaultValues.loadValues(customer.getValues().getAsLong(context.getString(R.string.servantId)), context, database);

            int color=-1;
            if(servant!=null)
                color = servant.getAsInteger(context.getString(R.string.db_column_servant_color_code));

            // A record whose servant is missing or has no color gets no row, even when its id is
            // selected.
            if(color==-1)
                continue;

            colorMark.setBackgroundResource(DefaultValues.getBackgroundRes(context, color));

            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.shortagenda_calendar_item_width),getResources().getDimensionPixelSize(R.dimen.shortagenda_calendar_item_height ));

            // The mark's top margin is 0.52 of the listing margin, roughly centering it against
            // the name text.
            markParams.topMargin = (int)(context.getResources().getDimensionPixelSize(R.dimen.margin_listings) *0.52f);
            markParams.bottomMargin= 0;

            colorMark.setLayoutParams(markParams);

            final TextView nameView=new ColoredTextView(context,customer.getId());

            nameView.setSingleLine();

            String label = "  " +customer.getValues().getAsString(context.getString(R.string.db_column_customer_first_name))+" "+                            customer.getValues().getAsString(context.getString(R.string.db_column_customer_name));

            nameView.setText(label);
            ThemeUtils.applyTextStyle(context, nameView, R.style.text_medium_title);
            nameView.setTextColor(ThemeUtils.resolveColor(context,R.attr.themecontrastwhite));

            nameView.setPadding(0,context.getResources().getDimensionPixelSize(R.dimen.margin_listings),0,context.getResources().getDimensionPixelSize(R.dimen.margin_listings));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked  ) {
                    // Remembered so a permission granted during the popup can click the same row
                    // again.
                    pendingView = (LinearLayout) clicked;
                    // The popup gets the reminder option unless the confirm-for-new-reservations
                    // setting is "N".
                    boolean hasReminder = !settings.getAsString(context.getString(R.string.db_column_set_confirm_for_new_reservations)).trim().equals("N");
                    ReservationPopup.showReservationMenu(context, database, customer.getValues().getAsString(context.getString(R.string.db_column_customer_first_name)) + " " + customer.getValues().getAsString(context.getString(R.string.db_column_customer_name)), customer.getValues().getAsString(context.getString(R.string.db_column_customer_phone)), customer.getId(), hasReminder, itemCallback, nameView);
                }
            });

            row.addView(colorMark);
            row.addView(nameView);

            ((LinearLayout) findViewById(R.id.customer_scroller)).addView(row,rowParams);
        }

        ArrayList<Long> idsSaved = ReservationDb.parseIdList(customerIds);
        for (int i=0;i<idsSaved.size();i++){
            if(idsSaved.get(i)==-1)
                idsSaved.remove(i);        }
    }

    /**
     * Walks the permissions the chosen reminders need and stops at the first one missing. It
     * launches a prompt for that one and returns 1; it returns 0 when nothing is missing or no
     * reminder is set. The order is: exact alarms (Android 12+), then, for the first reminder
     * only, the runtime notification permission (Android 13+) and notifications enabled, then
     * NotificationPermission, then exact alarms again. It is called from save, which aborts on 1,
     * and from onResume.
     */
    private int checkAlarmPermissions() {
        int ret = 0;

        if(priorityOne!=-1||priorityTwo!=-1) {
            // canScheduleExactAlarms exists only from Android 12, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                boolean canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
                if (!canScheduleExactAlarms) {
                    ret=1;
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // The answer comes back under requestExactAlarm, where grantDeclined records
                    // whether the grant is still missing.
                    startActivityForResult(intent, requestExactAlarm);
                    return ret;
                }
            }

            if(priorityOne!=-1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // A true result means a system permission dialog is showing. Its answer
                    // arrives in onRequestPermissionsResult.
                    boolean requested=PermissionHelper.requestPermission(this, handler, 6);
                    if(requested==true) {
                        ret=1;
                        try {
                            (findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                        return ret;
                    }
                }

                NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                boolean areNotificationsEnabled = nm.areNotificationsEnabled();
                // With notifications switched off for the app, its notification settings screen
                // opens. Its return under 9999 updates grantDeclined.
                if (areNotificationsEnabled == false) {
                    ret = 1;
                    try {
                        (findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                    startActivityForResult(intent,9999);
                    return ret;
                }
            }

            NotificationPermission np = new NotificationPermission();
            if(np.hasPermission(context)==false) {
                ret=1;
                // The request runs only after the user dismisses the explanatory message.
                ResourceHelper.showMessage(context, context.getString(R.string.notif_perm_1), null, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        np.requestPermission(context);
                        return false;
                    }
                });
                try {
                    (findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                } catch (Exception e) {
                }
                return ret;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                boolean canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
                if (!canScheduleExactAlarms) {
                    ret=1;
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    try {
                        (findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                    }
                    catch(Exception e){}
                    // Started without a result code, so no requestExactAlarm result follows from
                    // this path.
                    context.startActivity(intent);
                    return ret;
                }
            }
        }

        return ret;
    }

    /**
     * Only applies while the appointment is new. Resets the request id, sequence number and
     * further servants (-1, none) on the scratch row, with the lock state set to 0 for the write
     * and back to 1 afterwards.
     */
    private void clearPreviousAppointment(){
        // Existing appointments have no scratch row to reset.
        if(appointmentId>=0) {return;}

        ContentValues resetValues = new ContentValues();
        resetValues.put(getString(R.string.db_column_appointment_request_id), 0);
        resetValues.put(getString(R.string.db_column_appointment_add_sequence_number), 0);
        resetValues.put(getString(R.string.db_column_appointment_resource_ids), -1);
        // The lock state is set to 0 around the write and restored to 1 right after.
        DbLockHelper.setLockState(context, database, 0);
        ReservationDb.updateById(ownerId, resetValues, context, database);
        DbLockHelper.setLockState(context, database, 1);
    }

    /**
     * Makes sure a row with _id 0 exists to act as the scratch row for a new appointment. ownerId
     * stays 0, or becomes the id the insert returns when the row had to be created. It must run
     * before servantLabel and the resources listener read ownerId.
     */
    private void createNewAppointment(){
        ownerId = 0;
        ContentValues scratchRow = ReservationDb.loadById(0L, context, database);
        if(scratchRow==null||scratchRow.size()==0) {
            if(scratchRow==null)
                scratchRow = new ContentValues();
            scratchRow.clear();
            scratchRow.put("_id", 0);
            DbLockHelper.setLockState(context, database, 0);
            ownerId = ReservationDb.insert(scratchRow, context, database);
            DbLockHelper.setLockState(context, database, 1);
        }
    }

    /**
     * Builds the autocomplete from customerIdMap, using trimmed names in the map's iteration
     * order, and attaches the pick and typing listeners.
     */
    private void setupCustomerInput(){
        if(customerIdMap.isEmpty()==false) {
            customerNames = new String[customerIdMap.size()];
            int i = 0;
            for (final String name:(Collection<String>) customerIdMap.values()) {
                customerNames[i] = name.trim();
                i++;
            }

            customerInput = (AutoCompleteTextView) findViewById(R.id.customerinput);

            customerAdapter = new CustomerAdapter(this, android.R.layout.simple_dropdown_item_1line, customerNames, customerIdMap);
            customerInput.setAdapter(customerAdapter);

            customerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The picked text is matched against every entry by trimmed name. The loop
                    // does not break, so customers sharing a name are all appended.
                    for (Map.Entry<Long, String> entry:(Set<Map.Entry<Long, String>>) customerIdMap.entrySet()) {
                        if(((String)customerAdapter.getItem(position)).equals(entry.getValue().trim())) {
                            selectedCustomerId = entry.getKey();
                            if(ReservationDb.parseIdList(selectedCustomerIds).contains(selectedCustomerId)==false)
                            {
                                if(selectedCustomerIds.length()==0)
                                    selectedCustomerIds=""+selectedCustomerId;
                                else
                                    selectedCustomerIds=""+selectedCustomerIds+","+selectedCustomerId;
                            }

                            // Posted so the input is cleared and the keyboard hidden after the
                            // dropdown has finished handling the click.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    selectedCustomerId = -1;
                                    customerInput.setText("");

                                    loadItems(selectedCustomerIds);
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
                                    customerInput.clearFocus();
                                }
                            });
                        }
                    }
                }});

            customerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit drops the current selection until afterTextChanged finds an exact
                    // match again.
                    selectedCustomerId = -1;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String typedName = customerInput.getText().toString();
                    if(typedName==null)
                        return;

                    long foundId = -1;

                    typedName = typedName.trim();

                    for (Map.Entry<Long, String> entry:(Set<Map.Entry<Long, String>>) customerIdMap.entrySet())
                        if(typedName.equals(entry.getValue().trim())) {
                            foundId = entry.getKey();
                            break;
                        }

                    // The add button's icon follows the input: an empty box shows a plus, which
                    // opens the customer list; an exact name match shows the edit icon, sets
                    // selectedCustomerId and hides the keyboard; any other text shows an arrow,
                    // which opens the customer editor prefilled with that text.
                    if(foundId==-1 && typedName.isEmpty()==true)
                        ((ImageView)findViewById(R.id.add_button)).setImageResource(ThemeUtils.resolveResourceId(context, R.attr.plus_thick_w));
                    else if(foundId!=-1||typedName.isEmpty()==true) {
                        ((ImageView) findViewById(R.id.add_button)).setImageResource(ThemeUtils.resolveResourceId(context, R.attr.account_edit_w));

                        selectedCustomerId = foundId;

                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
                        customerInput.clearFocus();
                    }
                    else
                        ((ImageView)findViewById(R.id.add_button)).setImageResource(ThemeUtils.resolveResourceId(context, R.attr.arrow_left_thick_w));
                }
            });
        }
    }

    /**
     * Receives the duration popup's choice as a button id in arg1 and maps it to minutes. Unknown
     * ids return without changing anything. The end time is derived from start plus duration, the
     * labels are redrawn, and the save button's clickability follows the availability check.
     */
    Handler.Callback durationCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch(msg.arg1){
                case R.id.durationbtn_5: durationMinutes=5; break;
                case R.id.durationbtn_10: durationMinutes=10; break;
                case R.id.durationbtn_15: durationMinutes=15; break;
                case R.id.durationbtn_20: durationMinutes=20; break;
                case R.id.durationbtn_30: durationMinutes=30; break;
                case R.id.durationbtn_45: durationMinutes=45; break;
                case R.id.durationbtn_60: durationMinutes=60; break;
                case R.id.durationbtn_90: durationMinutes=90; break;
                case R.id.durationbtn_120: durationMinutes=120; break;
                case R.id.durationbtn_150: durationMinutes=150; break;
                case R.id.durationbtn_180: durationMinutes=180; break;
                case R.id.durationbtn_210: durationMinutes=210; break;
                case R.id.durationbtn_240: durationMinutes=240; break;
                case R.id.durationbtn_270: durationMinutes=270; break;
                case R.id.durationbtn_300: durationMinutes=300; break;
                case R.id.durationbtn_360: durationMinutes=360; break;
                case R.id.durationbtn_420: durationMinutes=420; break;
                case R.id.durationbtn_480: durationMinutes=480; break;
                case R.id.durationbtn_600: durationMinutes=600; break;
                case R.id.durationbtn_720: durationMinutes=720; break;
                default:return true;
            }

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            // The day of month before and after adding the duration shows whether the end crosses
            // midnight. Example: 10:00 plus 90 gives 11:30; 22:00 plus 180 lands on the next day,
            // so the end is clamped to 24:00.
            int initialDay=cal.get(Calendar.DAY_OF_MONTH);
            cal.add(Calendar.MINUTE, durationMinutes);
            int newDay=cal.get(Calendar.DAY_OF_MONTH);
            if(initialDay==newDay) {
                endHour = cal.get(Calendar.HOUR_OF_DAY);
                endMinute = cal.get(Calendar.MINUTE);
            }
            else {
                endHour = 24;
                endMinute = 0;
            }

            updateDateTimeViews();

            updateDurationView();
            // When AvailabilityChecker reports a conflict for this servant and time, the save
            // button stops taking clicks.
            if (AvailabilityChecker.isConflicting(context, database, year, month, day, hour, minute, durationMinutes, servantId, appointmentId, settings) == true)
                ((ImageButton) findViewById(R.id.archivebutton2)).setClickable(false);
            else
                ((ImageButton) findViewById(R.id.archivebutton2)).setClickable(true);

            return true;
        }
    };

    /**
     * Receives the servant picked in ItemActionMenu as a Long in obj and shows it.
     */
    Handler.Callback servantCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long servantId=(long)msg.obj;

            loadServant(servantId);

            return true;
        }
    };

    /**
     * Handles a customer row's popup action: obj carries the customer id and arg1 the chosen
     * action. A customer that cannot be loaded ends handling with false.
     */
    Handler.Callback itemCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final long customerId = (long) msg.obj;

            ContentValues customer = ReservationDataLoader.queryRideValues(customerId, context, database);
            if(customer==null)
                return false;

            String phone = customer.getAsString(context.getString(R.string.db_column_customer_phone));

            Intent intent;

            switch(msg.arg1){
                case R.id.popup_call_phone:
                case R.id.popup_call_phone_num:
                    // Phone numbers shorter than four characters are ignored instead of dialed.
                    if(phone.trim().length()<4)
                        return true;
                    ContactActions.dial(context, phone);
                    return true;

                case R.id.archivebutton:
                case R.id.popup_send_sms_manual:
                    // Removal is confirmed first. The inner callback acts only when the dialog
                    // reports archivebutton2.
                    ConfirmDialog.show(findViewById(R.id.archivebutton), "?", "", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if(msg.arg1!=R.id.archivebutton2)
                                return false;

                            ArrayList<Long> remainingIds = ReservationDb.parseIdList(selectedCustomerIds);
                            // Long.valueOf makes ArrayList.remove drop the matching id instead of
                            // treating it as an index. The list is then rejoined in its original
                            // order.
                            remainingIds.remove(Long.valueOf(customerId));
                            selectedCustomerIds = "";
                            for (final long customerId:remainingIds) {
                                if(selectedCustomerIds.length()==0)
                                    selectedCustomerIds=""+customerId;
                                else
                                    selectedCustomerIds=""+selectedCustomerIds+","+customerId;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    selectedCustomerId = -1;
                                    customerInput.setText("");
                                    loadItems(selectedCustomerIds);
                                }
                            });
                            return false;
                        }
                    },false);
                    return true;

                case R.id.popup_send_email:
                case R.id.popup_send_email_back:
                case R.id.popup_send_sms:
                case R.id.popup_send_sms_back:
                    // The message text comes from a settings template. Each placeholder is
                    // replaced with the location text, duration, coordinates, two summaries built
                    // for this customer, and the configured mobile number.
                    String messageText = DatabaseInitializer.getValue(context,context.getString(R.string.db_column_feat_riptide));
                    messageText = messageText.replace(getApplicationContext().getString(R.string.r_tide_location_text), ((EditText)findViewById(R.id.text_location)).getText().toString().trim());
                    messageText = messageText.replace(context.getString(R.string.r_tide_event_duration), DateFormatter.formatDuration(context,DateFormatter.minutesBetween(hour,minute,endHour,endMinute)));

                    messageText = messageText.replace(context.getString(R.string.r_tide_coords), ReservationMapHelper.formatCoordinates(latitude, longitude));
                    messageText = messageText.replace(context.getString(R.string.r_tide_duid), ReservationDataLoader.buildRideSummaryText(context, database, customerId, 0));
                    messageText = messageText.replace(context.getString(R.string.r_tide_suid), ReservationDataLoader.buildRideSummaryText(context, database, customerId, 1));
                    messageText = messageText.replace(context.getString(R.string.r_tide_rider_phone), DatabaseInitializer.getValue(context,context.getString(R.string.fl_identification_number_mobile)) );

                    // popup_send_sms sends the text by SMS; popup_send_email opens an email
                    // chooser with it. Both skip contacts whose phone or email is shorter than
                    // four characters.
                    if(msg.arg1==R.id.popup_send_sms) {
                        if(phone.trim().length()<4)
                            return true;

                        ContactActions.sendSms(context, phone, messageText, false);
                        return true;
                    }

                    if(msg.arg1==R.id.popup_send_email) {
                        String email = customer.getAsString(context.getString(R.string.db_column_customer_email));
                        if(email.trim().length()<4)
                            return true;

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                        intent.setType("message/rfc822");
                        context.startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email_menu_promtp)));
                    }

                    return true;

                case R.id.popup_add_contact_to_device:
                case R.id.button_add_to_contacts:
                    // The space between first and last name is added only when the first name is
                    // non-empty.
                    String fullName = ""+customer.getAsString(getString(R.string.db_column_customer_first_name));
                    if(fullName.isEmpty()==false)
                        fullName+=" ";
                    fullName+=customer.getAsString(getString(R.string.db_column_customer_name));
                    FeatureFlags.addContact(context,phone,fullName);
                    return true;

                case R.id.popup_timeline:
                    intent = new Intent(context, ActTimeLineRsv.class);
                    // The timeline screen gets the customer id as a boxed Long under pi.
                    intent.putExtra("pi", new Long(customerId));
                    startActivityForResult(intent, 19492);
                    return true;

                case R.id.popup_update_location_clear_db_loc:
                case R.id.popup_set_db_loc:
                    // The customer's stored coordinates are loaded. The map opens only when at
                    // least one of them is not -1, and its result returns under
                    // requestMapLocation.
                    customer = ReservationDataLoader.queryRideCoordinates(customerId, context, database);
                    if (customer == null||customer.size()==0)
                        return true;

                    double loclat = customer.getAsDouble("lat");
                    double loclng = customer.getAsDouble("lng");
                    if (loclat != -1 || loclng != -1) {
                        ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.VISIBLE);
                        intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                        intent.putExtra("lat", customer.getAsDouble("lat"));
                        intent.putExtra("lng", customer.getAsDouble("lng"));
                        startActivityForResult(intent, requestMapLocation);
                    }
                    return true;

                case R.id.popup_update_customer:
                case R.id.button_update_customer:
                    // Opens the customer editor. Its result is handled in the
                    // requestcode_create_customer branch, which appends the id again if needed.
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", customerId);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.requestcode_create_customer));
                    return true;

            }

            return true;
        }
    };

    /**
     * Receives the first reminder choice: arg1 holds the value and obj its label. A null label
     * means nothing was chosen and leaves the field alone. priorityTwoCallback below works the
     * same way for the second reminder.
     */
    Handler.Callback priorityOneCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.obj==null)
                return true;

            priorityOne = msg.arg1;
            ((TextView)findViewById(R.id.alarm_one)).setText((String)msg.obj);
            updatePriorityOneIcon();

            return true;
        }
    };

    Handler.Callback priorityTwoCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.obj==null)
                return true;

            priorityTwo = msg.arg1;
            ((TextView)findViewById(R.id.addalarm_btn)).setText((String)msg.obj);
            updatePriorityTwoIcon();

            return true;
        }
    };

    /**
     * Runs after the delete confirmation. Only archivebutton2 acts, and only for an existing,
     * non-special appointment. Its reminder is updated with mode 2 before the row is deleted,
     * reminders are refreshed, and the screen closes with RESULT_OK.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.arg1) {
                case R.id.archivebutton2:
                    if(appointmentId!=(-1)&&isSpecialDay==false){
                        ReminderScheduler.updateReminder(appointmentId, 2, context, database);

                        ReservationDb.deleteById(appointmentId, context, database);
                        (new ReminderScheduler()).refresh(context, database);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    return false;
            }

            return false;
        }
    };

    /**
     * Snapshot of the values first loaded by loadAppointment. null means no snapshot was taken,
     * which the save check treats as unchanged.
     */
    private Integer originalYear = null;
    private Integer originalMonth = null;
    private Integer originalDay = null;
    private Integer originalHour = null;
    private Integer originalMinute = null;
    private Integer originalEndHour = null;
    private Integer originalEndMinute = null;
    private Integer originalDuration = null;
    private Boolean originalSpecialDay = null;
    private Long originalServantId = null;
    private Long originalRideContainer = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView and applied to the scroll view again after
        // it.
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_appointment);
        ThemeUtils.applyViewTheme(context,R.id.add_appointment_scrollview);

        // Only non-premium users see the banner placeholder and a non-personalized ad in it.
        if(!PremiumChecker.isPremium(context)) {
            findViewById(R.id.appointement_banner_placeholder).setVisibility(View.VISIBLE);
            (new ActivityBanner()).showNonPersonalizedAd(context,(LinearLayout)findViewById(R.id.appointement_banner_placeholder));
        } else{
            findViewById(R.id.appointement_banner_placeholder).setVisibility(View.GONE);
        }


        // Location and its preference copies are reset to -1 on creation, so onResume does not
        // pick up coordinates left by an earlier screen.
        latitude = -1;
        longitude = -1;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(getString(R.string.pref_x_latitude), (float)-1);
        editor.putFloat(getString(R.string.pref_x_longitude), (float)-1);
        editor.commit();

        database = new DatabaseHelper(getApplicationContext());

        appointmentTable = getApplicationContext().getResources().getString(R.string.db_table_appointment);

        selectedCustomerId = -1;

        servantId = -1;
        // A missing id extra gives -1, which selects creating a new appointment.
        appointmentId = getIntent().getLongExtra("appointment_db_id",-1);
        Intent extras=getIntent();
        year = extras.getIntExtra("year", -1);
        month = extras.getIntExtra("month", -1);
        day = extras.getIntExtra("day", -1);
        hour = extras.getIntExtra("hour", -1);
        minute = extras.getIntExtra("minute", -1);
        endHour = -1;
        endMinute = -1;
        dateChanged=false;
        isSpecialDay=false;

        // A new appointment with any date or time part missing starts now, with minutes rounded
        // down to the schedule cell size. Example: with 15-minute cells, 12:37 becomes 12:30.
        if((appointmentId==-1)&&( (hour == -1) || (minute == -1) || (day == -1) || (month == -1) || (year == -1) )) {
            int cellSize = Integer.parseInt(DatabaseInitializer.getValue(context, context.getString(R.string.db_column_app_schedule_cell_duration_min)));
            year = Calendar.getInstance().get(Calendar.YEAR);
            month = Calendar.getInstance().get(Calendar.MONTH);
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            minute = Calendar.getInstance().get(Calendar.MINUTE);
            minute = (minute / cellSize) * cellSize;
        }

        settingsLoader = new DatabaseInitializer(getApplicationContext());
        settings = DatabaseInitializer.readSettings(getApplicationContext());

        // The delete button is shown only when editing; it asks for confirmation and then hands
        // the answer to deleteCallback.
        if(appointmentId==-1){
            ((ImageButton)findViewById(R.id.archivebutton)).setVisibility(View.GONE);
        }
        else{
            ImageButton archiveBtn = (ImageButton) findViewById(R.id.archivebutton);
            archiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog.show(v, "", getString(R.string.box_delete_fact), deleteCallback,false);
                }
            });
        }

        Calendar cal = Calendar.getInstance();
        cal.set(year,month,day,hour,minute,0);
        ((TextView)findViewById(R.id.textviews)).setText(DateFormatter.formatDayName(getApplicationContext(),cal)+" - "+DateFormatter.formatDate(getApplicationContext(),cal)+" - "+DateFormatter.formatYear(getApplicationContext(),cal));

        // The date picker gets the current date plus svi, so its result can be matched to the date
        // button.
        final View.OnClickListener dateClickLi = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.timeviews_1);
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
                startActivityForResult(intent, 13926);
            }
        };

        findViewById(R.id.timeviews_1).setOnClickListener(dateClickLi);

        // The start and end time pickers share request code 12763 and differ in svi, which
        // onActivityResult uses to tell them apart.
        final  View.OnClickListener startTimeClickLi = new View.OnClickListener() {
            public void onClick(View v) {
                Integer.parseInt(DatabaseInitializer.getValue(context, context.getString(R.string.db_column_app_schedule_cell_duration_min))) ;
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h",hour);
                intent.putExtra("m",minute);
                intent.putExtra("mg",5);
                intent.putExtra("svi",R.id.ti);
                intent.putExtra("tt","");

                startActivityForResult(intent, 12763);
            }
        };

        findViewById(R.id.layoutti).setOnClickListener(startTimeClickLi);

        final  View.OnClickListener endTimeClickLi = new View.OnClickListener() {
            public void onClick(View v) {
                Integer.parseInt(DatabaseInitializer.getValue(context, context.getString(R.string.db_column_app_schedule_cell_duration_min))) ;
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h",endHour);
                intent.putExtra("m",endMinute);
                intent.putExtra("mg", 5);
                intent.putExtra("svi",R.id.timeviews_2);
                intent.putExtra("tt","");

                startActivityForResult(intent, 12763);
            }};

        findViewById(R.id.layout_end_time).setOnClickListener(endTimeClickLi);

        titleInput = (EditText)findViewById(R.id.titleinput);
        notesInput = (EditText)findViewById(R.id.notesinput);

        customerInput =(AutoCompleteTextView) findViewById(R.id.customerinput);
        customerInput.setHint(getString(R.string.dlg_buttons_input_title_1));

        // With no selection and an empty box, the customer list opens. Otherwise the customer
        // editor opens with the selected id, which may be -1, and the typed name.
        final View.OnClickListener newCustomerClickLi = new View.OnClickListener() {
            public void onClick(View v) {
                String typedName=customerInput.getText().toString().trim();
                Intent intent;
                if(selectedCustomerId==-1&&typedName.isEmpty()) {
                    intent = new Intent(getApplicationContext(), CustomersActivity.class);
                    intent.putExtra("ppm", true);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.requestcode_add_customer_contact));
                }
                else {
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", selectedCustomerId);
                    intent.putExtra(context.getString(R.string.db_column_customer_name), customerInput.getText().toString().trim());
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.requestcode_create_customer));
                }
            }
        };

        findViewById(R.id.add_button).setOnClickListener(newCustomerClickLi);

        final View.OnClickListener servantClickLi = new View.OnClickListener() {
            public void onClick(View v) {
                ItemActionMenu.show(context, v, database,servantCallback);
            }
        };

        ((Button)findViewById(R.id.teamaddbtn)).setOnClickListener(servantClickLi);

        ((ImageButton)findViewById(R.id.team_help_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                intent.putExtra("servant_id", servantId );
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.requestcode_create_servant));
            }
        });

        final View.OnClickListener durationClickLi = new View.OnClickListener() {
            public void onClick(View v) {
                OptionsPopup.show(context, v,context.getString(R.string.day_option_description), OptionsPopup.menuItems, durationCallback);
            }};

        findViewById(R.id.alarm_two_layout).setOnClickListener(durationClickLi);

        // ownerId has to be known before the resources listener and servantLabel below capture it.
        if(appointmentId >= 0){
            ownerId = appointmentId;
        }
        else{
            createNewAppointment();
        }

        final View.OnClickListener resourcesClickLi = new View.OnClickListener() {
            public void onClick(View view) {
                ResourcePicker resourcePicker = new ResourcePicker();

                // After the picker changes the further servants on ownerId's row, the label is
                // refreshed.
                resourcePicker.pick(context, view, database, handler, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if(servantLabel!=null)
                            servantLabel.refresh(context, database, handler, null, (TextView)findViewById(R.id.notes_servants), ownerId, true);
                        return false;
                    }
                }, ownerId);
            }
        };
        findViewById(R.id.notes_servantbtn).setOnClickListener(resourcesClickLi);
        servantLabel = new LocationTask(context, database, handler, null, (TextView)findViewById(R.id.notes_servants), ownerId, true);

        // The first reminder offers the fixed choices from none to one day through popup_list_add.
        final View.OnClickListener beginningClickLi = new View.OnClickListener() {
            public void onClick(View view) {
                TimeFilterHelper.showFilterPopup(AddAppointmentActivity.this, view, getString(R.string.dlg_alarm_begining), R.layout.popup_list_add, new int[]{R.id.none,
                                R.id.five_minutes, R.id.fifteen_minutes, R.id.thirty_minutes,
                                R.id.one_hour, R.id.two_hours, R.id.three_hours, R.id.six_hours, R.id.eight_hours,
                                R.id.twelve_hours, R.id.one_day
                        }, priorityOneCallback);
            }
        };

        findViewById(R.id.alarm_one_holder).setOnClickListener(beginningClickLi);

        final View.OnClickListener alarmClickLi = new View.OnClickListener() {
            public void onClick(View view) {
                // The second reminder needs ContactActions enabled and the alarm permission.
                // Without the permission it asks for it instead of opening the popup.
                if(ContactActions.isEnabled(context)==false)
                    return;

                    AlarmPermission ap = new AlarmPermission();
                    if(AlarmPermission.hasPermission(context)==false){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlarmPermission.requestPermission(context);
                            }
                        });
                    }
                    else
                        TimeFilterHelper.showFilterPopup(AddAppointmentActivity.this, view, getString(R.string.dlg_alarm_duration), R.layout.popup_list_alarm, new int[]{R.id.none,
                                R.id.fifteen_minutes, R.id.thirty_minutes,
                                R.id.one_hour, R.id.two_hours, R.id.three_hours, R.id.six_hours, R.id.eight_hours,
                                R.id.twelve_hours, R.id.one_day
                        }, priorityTwoCallback);
            }};

        findViewById(R.id.addalarm_image_holder).setOnClickListener(alarmClickLi);

        // New appointments start with the configured default reminders. A missing or non-numeric
        // setting leaves -1, meaning none.
        if(appointmentId==-1) {
            priorityOne=-1;
            try {
                priorityOne=Integer.parseInt(DatabaseInitializer.getValue(context, getString(R.string.db_column_feat_timereminders_def_val_pri_1)));
            }
            catch(Exception e){}
            ((TextView)findViewById(R.id.alarm_one)).setText(TimeFilterHelper.getFilterLabel(context, priorityOne));
            updatePriorityOneIcon();

            priorityTwo=-1;
            try {
                priorityTwo=Integer.parseInt(DatabaseInitializer.getValue(context, getString(R.string.db_column_feat_timereminders_def_val_pri_2)));
            }
            catch(Exception e){}
            ((TextView)findViewById(R.id.addalarm_btn)).setText(TimeFilterHelper.getFilterLabel(context, priorityTwo));
            updatePriorityTwoIcon();
        }

        // The second-reminder controls are hidden when ContactActions is disabled or the confirm
        // setting is "N".
        if(ContactActions.isEnabled(context)==false || settings.getAsString(context.getString(R.string.db_column_set_confirm_for_new_reservations)).trim().equals("N")) {
            (findViewById(R.id.addalarmmenu)).setVisibility(View.GONE);
            (findViewById(R.id.addalarm_image_holder)).setVisibility(View.GONE);
        }

        // These buttons append a separator line or a " * date  time * " stamp in the device's date
        // and time formats. The locpin and notes_timecmt buttons write to the notes, the
        // loc_as_comment and loc_timestamp buttons to the location text.
        final View.OnClickListener notesSeparatorLi = new View.OnClickListener() {
            public void onClick(View view) {
                ((EditText)findViewById(R.id.notesinput)).append("\n------\n");
            }
        };

        ((ImageView)findViewById(R.id.locpin)).setOnClickListener(notesSeparatorLi);

        final View.OnClickListener notesTimestampLi = new View.OnClickListener() {
            public void onClick(View view) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

                ((EditText)findViewById(R.id.notesinput)).append(" * "+dateFormat.format(new Date())+"  "+timeFormat.format(new Date())+" *  ");
            }
        };

        ((ImageView)findViewById(R.id.notes_timecmt)).setOnClickListener(notesTimestampLi);

        final View.OnClickListener locationSeparatorLi = new View.OnClickListener() {
            public void onClick(View view) {
                ((EditText)findViewById(R.id.text_location)).append("\n------\n");
            }
        };

        ((ImageView)findViewById(R.id.loc_as_comment)).setOnClickListener(locationSeparatorLi);

        final View.OnClickListener locationTimestampLi = new View.OnClickListener() {
            public void onClick(View view) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

                ((EditText)findViewById(R.id.text_location)).append(" * "+dateFormat.format(new Date())+"  "+timeFormat.format(new Date())+" *  ");
            }
        };

        ((ImageView)findViewById(R.id.loc_timestamp)).setOnClickListener(locationTimestampLi);

        // The service picker gets the current id list under svi and returns the new one the same
        // way.
        final View.OnClickListener servicesLi = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ServiceSelectAct.class);
                intent.putExtra("svi", serviceIds );
                startActivityForResult(intent,requestServiceSelect);
            }
        };

        ((ImageView)findViewById(R.id.manage_services)).setOnClickListener(servicesLi);

        // The wait overlay stays up until onActivityResult hides it. The map gets the current
        // coordinates and the location text.
        final View.OnClickListener locLi = new View.OnClickListener() {
            public void onClick(View v) {
                ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.VISIBLE);
                Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                intent.putExtra("l4", 0);
                intent.putExtra("lat", latitude);
                intent.putExtra("lng", longitude);
                intent.putExtra("ee", 123 );
                intent.putExtra("lt", ((EditText)findViewById(R.id.text_location)).getText().toString().trim() );
                startActivityForResult(intent,requestMapLocation);
            }
        };

        ((ImageView)findViewById(R.id.locbutton)).setOnClickListener(locLi);

        ((RelativeLayout)findViewById(R.id.layout_wait)).setVisibility(View.GONE);

        // The overlay is shown first and the save runs 20 ms later, giving the overlay time to
        // draw. Any exception during the save removes the overlay and shows the exception text as
        // a toast.
        final View.OnClickListener doneListener = new View.OnClickListener() {
            public void onClick(View v) {
                ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.VISIBLE);

                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        try{
                            handleButtonClick(v);
                        }
                        catch(Exception e) {
                            // A failed save takes the wait overlay away and tells the user why.
                            ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                            ResourceHelper.showToast(context, e.toString());
                        }
                    }
                }, 20);
            }
        };

        ((ImageButton)findViewById(R.id.archivebutton2)).setOnClickListener(doneListener);

        // Cancel calls handleButtonClick directly, without the overlay or delay.
        findViewById(R.id.archivebutton1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        adsLoader = new ActivityBanner();
        adsLoader.show(context);
    }

    /**
     * archivebutton2 saves and archivebutton1 cancels. A save refused for a bad span or a missing
     * servant, or paused for a permission prompt, returns false with the overlay hidden. An
     * inactive servant or an unconfigured alarm setup shows its message or screen and returns
     * true.
     */
    public boolean handleButtonClick(View view) {
        boolean processed=true;

        Intent returnIntent;
        returnIntent = new Intent();

        if(view.getId()==R.id.archivebutton2) {
            if(DateFormatter.minutesBetween(hour,minute,endHour,endMinute)<=0) {
                ((TextView) findViewById(R.id.timeviews_2)).setTextColor(ThemeUtils.resolveColor(context, R.attr.semiredlight));
                ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                return false;
            }

            if(servantId==-1) {
                ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                return false;
            }

            ContentValues servant = DefaultValues.loadValues(servantId, context, database);
            // A servant that cannot be loaded, or whose active flag is 0, blocks the save with a
            // toast.
            if(servant==null||servant.getAsInteger(getString(R.string.db_column_servant_active_flag))==0) {
                ResourceHelper.showToast(context, getString(R.string.servant_inactive_select_anotherg));
                ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                (findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                return true;
            }

            // Any missing permission launches its prompt and aborts this save; the user must press
            // save again afterwards.
            if(priorityOne!=-1||priorityTwo!=-1)
                if(1==checkAlarmPermissions())
                    return false;

            // For the second reminder, the alarm permission must be granted and AlarmPermission
            // must report it configured. Otherwise the request or the setup screen in the package
            // named by R.string.pkg is launched and the save stops.
            if(ContactActions.isEnabled(context) && priorityTwo!=-1) {
                AlarmPermission ap = new AlarmPermission();
                if(AlarmPermission.hasPermission(context)==false){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlarmPermission.requestPermission(context);
                        }
                    });
                    return true;
                }
                else {
                    if(AlarmPermission.isConfigured(context)==false) {
                        Intent intent = new Intent();
                        intent.setClassName(context.getString(R.string.pkg), context.getString(R.string.pkg) + ".ItemsListAct");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("po", true );
                        intent.putExtra("thi", ( ThemeUtils.getThemeIndex(context)));
                        context.startActivity(intent);
                        ((RelativeLayout) findViewById(R.id.layout_wait)).setVisibility(View.GONE);
                        return true;
                    }
                }
            }
            // A duration under five minutes is replaced by the schedule cell length before the
            // change check below.
            if(durationMinutes<5)
                durationMinutes = settings.getAsInteger(getApplicationContext().getResources().getString(R.string.db_column_app_schedule_cell_duration_min));

            String tableName = getApplicationContext().getResources().getString(R.string.db_table_appointment);

            ContentValues cv = new ContentValues();
            Calendar cal=Calendar.getInstance();

            // y/m/d are returned only after a date or time change, so the caller can react to the
            // new date.
            if(dateChanged==true){
                returnIntent.putExtra("y", year);
                returnIntent.putExtra("m", month);
                returnIntent.putExtra("d", day);
            }

            cv.clear();
            cv.put(getResources().getString(R.string.db_column_appointment_year), year);
            cv.put(getResources().getString(R.string.db_column_appointment_month), month);
            cv.put(getResources().getString(R.string.db_column_appointment_day), day);

            cv.put(getResources().getString(R.string.db_column_appointment_start_hour), hour);
            cv.put(getResources().getString(R.string.db_column_appointment_start_minutes), minute);
            cv.put(getResources().getString(R.string.db_column_appointment_end_hour), endHour);
            cv.put(getResources().getString(R.string.db_column_appointment_end_minutes), endMinute);
            // The duration column is always written as -1; the span is stored only through start
            // and end.
            cv.put(getResources().getString(R.string.db_column_appointment_duration_min), -1);

            cv.put(getResources().getString(R.string.db_column_appointment_title), titleInput.getText().toString().trim());
            cv.put(getResources().getString(R.string.db_column_appointment_notes), notesInput.getText().toString().trim());
            cv.put(getResources().getString(R.string.db_column_appointment_servant_id), servantId);
            cv.put(getResources().getString(R.string.db_column_appointment_priority_1), priorityOne);
            cv.put(getResources().getString(R.string.db_column_appointment_priority_2), priorityTwo);
            cv.put(getResources().getString(R.string.db_column_appointment_location_text), ((EditText)findViewById(R.id.text_location)).getText().toString().trim());
            cv.put(getResources().getString(R.string.db_column_appointment_customer_ids), selectedCustomerIds);
            cv.put(getResources().getString(R.string.db_column_appointment_geoloc_lat), latitude);
            cv.put(getResources().getString(R.string.db_column_appointment_geoloc_lng), longitude);
            // A service list never loaded keeps its stored value because the column is left out.
            if(!serviceIds.equals("?"))
                cv.put(getResources().getString(R.string.db_column_appointment_service_ids), serviceIds);

            // Moving an appointment turns it into a regular one, so a special reminder loses its
            // type once its date or time changes.
            if((dateChanged==true)) {
                cv.put(getApplicationContext().getResources().getString(R.string.db_column_appointment_type), getApplicationContext().getResources().getInteger(R.integer.appointment_type_regular));
            }

            long insertedId = 0;

            // For an existing row that was moved and is not special, its reminder is updated with
            // mode 2 before the write and with mode 1 after it.
            if(appointmentId!=-1){
                if((dateChanged==true)&&(isSpecialDay==false)) {
                    ReminderScheduler.updateReminder(appointmentId, 2, context, database);
                }
                ReservationDb.updateById(appointmentId, cv,context,database);

                if((dateChanged==true))
                    ReminderScheduler.updateReminder(appointmentId, 1, context, database);
            }
            else {
                // A new appointment takes over the scratch row's request id, sequence number and
                // further servants. The scratch row is then reset so those values are not reused
                // for the next one.
                ContentValues scratchRow = ReservationDb.loadById(ownerId, context, database);
                // An empty or missing scratch row contributes nothing.
                if(scratchRow!=null&&scratchRow.size()>0) {
                    cv.put(getString(R.string.db_column_appointment_request_id), scratchRow.getAsLong(getString(R.string.db_column_appointment_request_id)));
                    cv.put(getString(R.string.db_column_appointment_add_sequence_number), scratchRow.getAsLong(getString(R.string.db_column_appointment_add_sequence_number)));
                    cv.put(getString(R.string.db_column_appointment_resource_ids), scratchRow.getAsString(getString(R.string.db_column_appointment_resource_ids)));
                    clearPreviousAppointment();
                }

                // A new appointment is always stored as regular. The insert's id is used below for
                // the reminder and the final save.
                cv.put(getApplicationContext().getResources().getString(R.string.db_column_appointment_type), getApplicationContext().getResources().getInteger(R.integer.appointment_type_regular));
                insertedId = ReservationDb.insert(cv,context,database);

                DbLockHelper.setLockState(context, database, 0);
                DbLockHelper.setLockState(context, database, 1);

                // Every new appointment logs this event, and so does a changed existing one in the
                // check below.
                new EventLogger().logEvent(context, System.currentTimeMillis(), 2);
                ReminderScheduler.updateReminder(insertedId, 1, context, database);
            }

            // && binds tighter than ||, so a new appointment alone takes the empty branch. An
            // existing one takes it only when every field equals its original, a null original
            // counting as equal. Example: moving an existing start from :00 to :30 fails the
            // minute test and logs the event.
            if(
                    (appointmentId<0) ||
                    ( originalYear==null||originalYear==year )
                     &&
                    ( originalMonth==null||originalMonth==month )
                    &&
                    ( originalDay==null||originalDay==day )
                    &&
                    ( originalHour==null||originalHour==hour )
                    &&
                    ( originalMinute==null||originalMinute==minute )
                    &&
                    ( originalEndHour==null||originalEndHour==endHour )
                    &&
                    ( originalEndMinute==null||originalEndMinute==endMinute )
                    &&
                    ( originalDuration==null||originalDuration==durationMinutes )
                    &&
                    ( originalServantId==null||originalServantId==servantId )
                    &&
                    ( originalSpecialDay==null||originalSpecialDay==isSpecialDay )
            ) {

            }
            else {
                new EventLogger().logEvent(context, System.currentTimeMillis(), 2);
            }
            // The row is saved under the existing id, or the id just inserted for a new
            // appointment.
            ReservationRepository.saveAppointment(appointmentId!=-1 ? appointmentId : insertedId, cv, context, database);

            (new ReminderScheduler()).refresh(context, database);

            setResult(Activity.RESULT_OK, returnIntent );
            finish();
        }

        // Cancel returns -1 for both ids with RESULT_CANCELED.
        if(view.getId()==R.id.archivebutton1) {
            returnIntent.putExtra("appointment_db_id", -1l);
            returnIntent.putExtra("user_id", -1l);
            setResult(Activity.RESULT_CANCELED, returnIntent );
            finish();
        }
        
        return processed;
    }

    /**
     * Stops the servant label, resets the scratch row if the appointment was never saved as
     * existing, and closes the database.
     */
    @Override
    protected void onDestroy() {
        if(servantLabel!=null)
            servantLabel.stop();

        if(appointmentId==-1)
            clearPreviousAppointment();

        if (adController != null)
            adController.destroy();

        if(database!=null)
            database.close();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adController != null)
            adController.pause();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)  {
        // A handleResult of 0 clicks the remembered customer row again, except for request 3894. A
        // non-zero result for 3894 on Android 13+ opens the notification settings under 9999.
        int permissionResult = PermissionHelper.handleResult(this,new Handler(),requestCode,permissions,grantResults);
        if(permissionResult==0) {
            if(requestCode == 3894) {
                return;
            }

            if(pendingView!=null) {
                pendingView.performClick();
                pendingView=null;
            }
        }
        else if(requestCode ==3894 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            startActivityForResult(intent,9999);
        }
    }

    /**
     * Every resume re-runs the permission chain, so after returning from one settings screen the
     * next missing grant is prompted.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The permission chain is re-run on every resume, so after the user comes back from a
        // settings screen the next missing grant is prompted. A grant just declined there is not
        // asked for again until the next save or resume.
        if((priorityOne!=-1||priorityTwo!=-1) && !grantDeclined)
             checkAlarmPermissions();
        // The flag covers a single resume only, so the next resume checks again.
        grantDeclined = false;

        if (adController != null)
            adController.resume();

        // Location is taken from the preferences on every resume. That includes values written by
        // loadAppointment or reset by onCreate, and it replaces whatever onActivityResult assigned
        // just before. The pin icon shows whether a location is set.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        latitude = prefs.getFloat(getString(R.string.pref_x_latitude), (float)-1);
        longitude = prefs.getFloat(getString(R.string.pref_x_longitude), (float)-1);

        if(latitude==-1&&longitude==-1)
            ((ImageView)findViewById(R.id.locbutton)).setImageResource(ThemeUtils.resolveResourceId(context,R.attr.locpinsm));
        else
            ((ImageView)findViewById(R.id.locbutton)).setImageResource(ThemeUtils.resolveResourceId(context,R.attr.locpinsmw));
     }

    /**
     * The order is needed: settings are read before the default duration uses them, and customers
     * are loaded before loadItems and loadAppointment draw rows. loadServant, showServices and the
     * final view update run last, once every field is set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        settings = DatabaseInitializer.readSettings(getApplicationContext());

        loadCustomers();

        setTitle(getApplicationContext().getResources().getString(R.string.title_appointment));

        if(appointmentId != -1) {
            loadAppointment(appointmentId);
        }
        else{
            if(durationMinutes==-1) {
                // A new appointment's default duration is the day-schedule setting when non-zero,
                // else the schedule cell length. The end time is derived from the start with it.
                durationMinutes = (((settings.getAsInteger(getApplicationContext().getResources().getString(R.string.db_column_sett_day_schedule))==0))?(settings.getAsInteger(getApplicationContext().getResources().getString(R.string.db_column_app_schedule_cell_duration_min))):(settings.getAsInteger(getApplicationContext().getResources().getString(R.string.db_column_sett_day_schedule))));

                endHour = DateFormatter.endTimeAfter(hour,minute,durationMinutes)[0];
                endMinute = DateFormatter.endTimeAfter(hour,minute,durationMinutes)[1];
            }

            if (selectedCustomerIds.equals("-1"))
                loadItems("");
            else
                loadItems(selectedCustomerIds);
            // The "?" sentinel is replaced with an empty list, so a new appointment saves no
            // services unless some are picked.
            if(serviceIds.equals("?"))
                serviceIds="";

            // A new appointment without a servant starts with the default servant.
            if(servantId==-1)
                servantId = DefaultValues.loadDefaultId(getApplicationContext());
        }

        loadServant(servantId);

        showServices();
        updateDurationView();

        // Priorities still at -2 after loading become -1 (none), and their labels and icons
        // follow.
        if(priorityOne == -2 ) {
            priorityOne=-1;
            ((TextView) findViewById(R.id.alarm_one)).setText(TimeFilterHelper.getFilterLabel(context, priorityOne));
            updatePriorityOneIcon();
        }

        if(priorityTwo == -2 ) {
            priorityTwo=-1;
            ((TextView) findViewById(R.id.addalarm_btn)).setText(TimeFilterHelper.getFilterLabel(context, priorityTwo));
            updatePriorityTwoIcon();
        }

        updateDateTimeViews();
    }
}
