/*
 * Robolectric tests that drive AddAppointmentActivity the way the main screen does. Before each
 * test, CsAppMl21Activity is started, which seeds the database. A test then opens the appointment
 * screen on a free slot of DAY or on an existing id, acts on its views, and checks the result
 * code, the result intent and the appointment rows. answer hands each sub-screen (date, time,
 * servant, customer, service and map pickers) its intent and routes its result back. ShadowLooper
 * flushes posted and delayed work between steps.
 */
package gmin.app.reservations.hr2g.free;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.reservations.cache.DateFormatter;
import app.reservations.cache.DayCellView;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import org.osmdroid.views.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AddAppointmentActivityTest {
    /** A free day three days ahead; the first run's sample appointments fill today and the next two days. */
    static final Calendar DAY = Calendar.getInstance();
    static CsAppMl21Activity main;

    @Before
    public void firstRun() {
        start();
    }

    /** The app's first run, which seeds its database. */
    static void start() {
        // setupActivity runs create, start and resume, so the first-run seeding is done on return.
        main = Robolectric.setupActivity(CsAppMl21Activity.class);
        DAY.setTimeInMillis(System.currentTimeMillis());
        // Calendar.add rolls the month and year over as needed, so 30 January becomes 2 February.
        DAY.add(Calendar.DATE, 3);
    }

    /** The screen as the main screen's long press on a free place of DAY starts it. */
    static ActivityController<AddAppointmentActivity> freePlace(int hour, int minute) {
        // The month is passed as Calendar.MONTH, 0-based, the same value the first test compares
        // with the stored month column.
        return Robolectric.buildActivity(AddAppointmentActivity.class, new Intent(main, AddAppointmentActivity.class)
                .putExtra("year", DAY.get(Calendar.YEAR)).putExtra("month", DAY.get(Calendar.MONTH))
                .putExtra("day", DAY.get(Calendar.DAY_OF_MONTH)).putExtra("hour", hour).putExtra("minute", minute)).setup();
    }

    /** The screen as the main screen's edit entry starts it. */
    static ActivityController<AddAppointmentActivity> edit(long id) {
        return Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(main, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(id))).setup();
    }

    static void click(View view) {
        // Idling after the click runs everything the click posted before the caller asserts.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view below root whose trimmed text is the given one. */
    static void tap(View root, String text) {
        // The first matching view wins, so with duplicate texts the first view Screens.views
        // returns is tapped.
        for (TextView view : Screens.views(root, TextView.class))
            if (view.getText().toString().trim().equals(text)) {
                click(view);
                return;
            }
        // Listing every text under root shows what the screen held when the tap fails.
        throw new AssertionError(text + " not in " + Screens.texts(root));
    }

    /** The content of the popup shown last. */
    static View popup() {
        // Only the latest popup is reachable, so each popup is read right after the click that
        // opens it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps save, which runs after a short delay. */
    static void save(Activity screen) {
        screen.findViewById(R.id.archivebutton2).performClick();
        // Save is posted with a delay, so the looper is advanced one second; idling without a time
        // step would leave it pending.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Saves the screen and returns what the list with the given id showed before. */
    static String saveShowing(Activity screen, int list) {
        // Read before saving, because a successful save finishes the screen.
        String shown = Screens.texts(screen.findViewById(list));
        save(screen);
        return shown;
    }

    /**
     * Runs the screen the appointment screen started, with its intent, lets the user act there and
     * hands its answer back while the appointment screen is paused.
     */
    static <T extends Activity> T answer(ActivityController<AddAppointmentActivity> screen, Class<T> picker, Consumer<T> user) {
        // Consumes the next started intent and checks that it targets the expected class before
        // running that screen.
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(picker.getName(), started.getComponent().getClassName());
        T shown = Robolectric.buildActivity(picker, started).setup().get();
        user.accept(shown);
        ShadowLooper.idleMainLooper();
        assertTrue(shown.isFinishing());
        // Pause, deliver and resume follow the lifecycle of a real return from a started screen,
        // so onActivityResult runs while paused and onResume sees its effects.
        screen.pause();
        shadowOf(screen.get()).receiveResult(started, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        screen.resume();
        ShadowLooper.idleMainLooper();
        return shown;
    }

    /** The given columns of appointment id, space-separated; null once the row is gone. */
    static String columns(long id, int... columns) {
        // The null projection selects every column, so any requested name can be looked up;
        // try-with-resources closes the cursor.
        try (Cursor cursor = Screens.db(main).query(main.getString(R.string.db_table_appointment), null, "_id = ?", new String[] {"" + id}, null, null, null)) {
            if (!cursor.moveToFirst())
                return null;
            StringBuilder values = new StringBuilder();
            for (int column : columns)
                values.append(values.length() == 0 ? "" : " ").append(cursor.getString(cursor.getColumnIndexOrThrow(main.getString(column))));
            return values.toString();
        }
    }

    /** Day, start hour and minute, end hour and minute of appointment id. */
    static String when(long id) {
        return columns(id, R.string.db_column_appointment_day, R.string.db_column_appointment_start_hour, R.string.db_column_appointment_start_minutes,
                R.string.db_column_appointment_end_hour, R.string.db_column_appointment_end_minutes);
    }

    static long lastId() {
        // The highest id is the row just inserted, since ids grow with each insert.
        return DatabaseUtils.longForQuery(Screens.db(main), "SELECT MAX(_id) FROM " + main.getString(R.string.db_table_appointment), null);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void time(TimePickerDlgAct picker, int hour, int minute) {
        ((NumberPicker) picker.findViewById(R.id.tpd_hour)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.tpd_minute)).setValue(minute / 5);
        click(picker.findViewById(R.id.tpd_ok));
    }

    @Test
    public void newAppointmentAtFreePlaceIsSavedAndLoggedWhileCancelWritesNothing() {
        // Baselines taken first, so the checks below count only this test's changes to the seeded
        // rows; row 0 is left out as the screens do.
        int rows = Screens.count(main, R.string.db_table_appointment, "_id <> 0");
        int events = Screens.count(main, R.string.history_table_name, "event_code = ?", "2");
        AddAppointmentActivity screen = freePlace(15, 0).get();
        ((EditText) screen.findViewById(R.id.titleinput)).setText("Haircut");
        save(screen);

        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // Day of DAY, start 15:00 and end 15:15, the length a new appointment gets by default.
        assertEquals(DAY.get(Calendar.DAY_OF_MONTH) + " 15 0 15 15", when(lastId()));
        // Year and month come from DAY, servant 1 and type 1 are the defaults, and the title is
        // the text typed.
        assertEquals(DAY.get(Calendar.YEAR) + " " + DAY.get(Calendar.MONTH) + " Haircut 1 1", columns(lastId(), R.string.db_column_appointment_year,
                R.string.db_column_appointment_month, R.string.db_column_appointment_title, R.string.db_column_appointment_servant_id, R.string.db_column_appointment_type));
        assertEquals(events + 1, Screens.count(main, R.string.history_table_name, "event_code = ?", "2"));

        AddAppointmentActivity cancelled = freePlace(16, 0).get();
        ((EditText) cancelled.findViewById(R.id.titleinput)).setText("Not wanted");
        // archivebutton1 cancels; the result carries appointment_db_id -1, and rows + 1 below
        // counts only the first save.
        click(cancelled.findViewById(R.id.archivebutton1));
        assertEquals(RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(-1L, shadowOf(cancelled).getResultIntent().getLongExtra("appointment_db_id", 0));
        assertEquals(rows + 1, Screens.count(main, R.string.db_table_appointment, "_id <> 0"));
    }

    @Test
    public void editMovesAppointmentToPickedDayAndTimesButRefusesEndBeforeStart() {
        save(freePlace(15, 0).get());
        long id = lastId();
        ActivityController<AddAppointmentActivity> screen = edit(id);
        // The day before DAY in the same month; when DAY is the 1st, the 2nd is used. DAY 17 gives
        // 16.
        int month = DAY.get(Calendar.MONTH), day = DAY.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : DAY.get(Calendar.DAY_OF_MONTH) - 1;
        click(screen.get().findViewById(R.id.timeviews_1));
        answer(screen, DatePickerAct.class, picker -> {
            for (DayCellView cell : Screens.views(picker.getWindow().getDecorView(), DayCellView.class))
                if (cell.month == month && cell.day == day)
                    click(cell);
        });
        click(screen.get().findViewById(R.id.layoutti));
        answer(screen, TimePickerDlgAct.class, picker -> time(picker, 9, 30));
        // Moving the start to 9:30 moves the end to 9:45, so the 15-minute length is kept.
        assertEquals(DateFormatter.formatTime(main, 9, 45), text(screen.get(), R.id.timeviews_2));
        click(screen.get().findViewById(R.id.layout_end_time));
        // An end of 9:00 lies before the 9:30 start.
        answer(screen, TimePickerDlgAct.class, picker -> time(picker, 9, 0));

        save(screen.get());
        // The save is refused: the screen stays open and the row keeps its old day and times.
        assertFalse(screen.get().isFinishing());
        assertEquals(DAY.get(Calendar.DAY_OF_MONTH) + " 15 0 15 15", when(id));

        click(screen.get().findViewById(R.id.layout_end_time));
        answer(screen, TimePickerDlgAct.class, picker -> time(picker, 10, 30));
        save(screen.get());
        assertEquals(RESULT_OK, shadowOf(screen.get()).getResultCode());
        Intent result = shadowOf(screen.get()).getResultIntent();
        // The result gives the new day as y, m and d, with m 0-based like DAY's month.
        assertEquals(DAY.get(Calendar.YEAR) + "-" + month + "-" + day, result.getIntExtra("y", 0) + "-" + result.getIntExtra("m", 0) + "-" + result.getIntExtra("d", 0));
        assertEquals(day + " 9 30 10 30", when(id));
    }

    @Test
    public void deleteAsksFirstAndNoKeepsTheAppointment() {
        // Row 1 exists from the first run's seeding.
        AddAppointmentActivity screen = edit(1).get();
        click(screen.findViewById(R.id.archivebutton));
        // confirm_cancel closes the question without deleting.
        click(popup().findViewById(R.id.confirm_cancel));
        assertFalse(screen.isFinishing());
        assertEquals(1, Screens.count(main, R.string.db_table_appointment, "_id = 1"));

        click(screen.findViewById(R.id.archivebutton));
        // archivebutton2 inside the question popup performs the delete, after which the row is
        // gone.
        click(popup().findViewById(R.id.archivebutton2));
        assertTrue(screen.isFinishing());
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(columns(1));
    }

    @Test
    public void durationPopupSetsTheEndAndAConflictWithTheSameServantDisablesSave() {
        // Takes 15:00 to 15:15 for the default servant, so the 14:00 appointment can collide with
        // it.
        save(freePlace(15, 0).get());
        AddAppointmentActivity screen = freePlace(14, 0).get();
        click(screen.findViewById(R.id.alarm_two_layout));
        // 90 minutes from 14:00 ends at 15:30, overlapping 15:00, so save stops being clickable.
        click(popup().findViewById(R.id.durationbtn_90));
        assertEquals(DateFormatter.formatTime(main, 15, 30), text(screen, R.id.timeviews_2));
        assertFalse(screen.findViewById(R.id.archivebutton2).isClickable());

        click(screen.findViewById(R.id.alarm_two_layout));
        // 60 minutes ends at 15:00, touching the other appointment without overlapping, so save is
        // clickable again.
        click(popup().findViewById(R.id.durationbtn_60));
        assertEquals(DateFormatter.formatTime(main, 15, 0), text(screen, R.id.timeviews_2));
        assertTrue(screen.findViewById(R.id.archivebutton2).isClickable());
    }

    @Test
    public void messageToACustomerOfAnEditedAppointmentTellsItsLength() {
        // Switches the message setting to the event duration, so the email text should be the
        // length shown in alarm_two.
        CustomerPopupTest.setting(main, R.string.db_column_feat_riptide, main.getString(R.string.r_tide_event_duration));
        AddAppointmentActivity screen = edit(CustomerPopupTest.APPOINTMENT).get();
        // The share intent is a chooser; the email intent itself is its EXTRA_INTENT.
        Intent email = CustomerPopupTest.tap(screen, CustomerPopupTest.rowAction(screen, 0, R.id.popup_send_email)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(screen, R.id.alarm_two), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exactAlarmsDeclinedInSettingsAreNotAskedForAgainOnReturn() {
        // Makes exact alarms unavailable, so a reminder has to ask for them.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<AddAppointmentActivity> screen = freePlace(15, 0);
        click(screen.get().findViewById(R.id.alarm_one_holder));
        // A one-hour reminder makes save ask for exact alarms by opening the system settings
        // screen.
        click(popup().findViewById(R.id.one_hour));
        save(screen.get());
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());

        screen.pause();
        // Coming back cancelled from settings must neither ask again nor close the screen.
        shadowOf(screen.get()).receiveResult(settings, RESULT_CANCELED, null);
        screen.resume();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void servantIsPickedFromTheMenuAndEditedOnItsScreen() {
        ActivityController<AddAppointmentActivity> screen = freePlace(15, 0);
        // The label a new appointment starts with.
        assertEquals("Staff 1", text(screen.get(), R.id.teamaddbtn));
        click(screen.get().findViewById(R.id.teamaddbtn));
        tap(popup(), "Staff 2");
        assertEquals("Staff 2", text(screen.get(), R.id.teamaddbtn));

        click(screen.get().findViewById(R.id.team_help_button));
        UpdateServantActivity edited = answer(screen, UpdateServantActivity.class, servant -> {
            ((EditText) servant.findViewById(R.id.us_name)).setText("Stylist");
            click(servant.findViewById(R.id.us_save));
        });
        // The servant screen receives the chosen servant's id, 2.
        assertEquals(2, edited.getIntent().getLongExtra("servant_id", -1));
        assertEquals("Stylist", text(screen.get(), R.id.teamaddbtn));
        save(screen.get());
        // The saved servant id is the one picked from the menu, not the default.
        assertEquals("2", columns(lastId(), R.string.db_column_appointment_servant_id));
    }

    @Test
    public void furtherServantsAreKeptOnANewAppointmentAndTheNextStartsWithNone() {
        AddAppointmentActivity screen = freePlace(15, 0).get();
        // The further-servants popup holds checkboxes; each tap toggles one, and the popup stays
        // open between taps.
        click(screen.findViewById(R.id.notes_servantbtn));
        tap(popup(), "Staff 2");
        tap(popup(), "Staff 3");
        save(screen);
        // Stored comma-separated in the order ticked.
        assertEquals("2,3", columns(lastId(), R.string.db_column_appointment_resource_ids));

        click(freePlace(16, 0).get().findViewById(R.id.notes_servantbtn));
        // A new appointment starts with no further servants ticked.
        for (CheckBox box : Screens.views(popup(), CheckBox.class))
            assertFalse(box.getText() + " is ticked", box.isChecked());
    }

    @Test
    public void customersComeFromAutocompleteTheListAndTheCreateScreen() throws InterruptedException {
        ActivityController<AddAppointmentActivity> screen = freePlace(15, 0);
        AutoCompleteTextView input = screen.get().findViewById(R.id.customerinput);
        input.setText("Anna");
        // The suggestions are filtered on a thread of their own.
        for (int i = 0; i < 200 && input.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Anna Adams", input.getAdapter().getItem(0));
        // Calling the listener directly acts as choosing the first suggestion.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ShadowLooper.idleMainLooper();

        click(screen.get().findViewById(R.id.add_button));
        // List row 1 is Ben Brown, the second name in the list checked below.
        answer(screen, CustomersActivity.class, list -> ((ListView) list.findViewById(R.id.cl_list)).performItemClick(null, 1, 0));

        // A name that is not in the customer list, typed and then added, opens the create screen
        // prefilled with it.
        input.setText("Zoe Young");
        click(screen.get().findViewById(R.id.add_button));
        answer(screen, CreateUserActivity.class, create -> click(create.findViewById(R.id.btnSave)));
        // The new customer's id is the highest in the customers table.
        long zoe = DatabaseUtils.longForQuery(Screens.db(main), "SELECT MAX(_id) FROM customers", null);

        // The list shows customers in the order they were added.
        assertEquals("  Anna Adams\n  Ben Brown\n  Zoe Young Zoe Young\n", saveShowing(screen.get(), R.id.customer_scroller));
        // Anna and Ben are ids 1 and 2, followed by the new customer's id.
        assertEquals("[1, 2, " + zoe + "]", ReservationDb.parseIdList(columns(lastId(), R.string.db_column_appointment_customer_ids)).toString());
    }

    @Test
    public void servicesAreChosenAndTheirTotalShown() {
        ActivityController<AddAppointmentActivity> screen = freePlace(15, 0);
        click(screen.get().findViewById(R.id.manage_services));
        answer(screen, ServiceSelectAct.class, select -> {
            ListView rows = select.findViewById(R.id.cl_list);
            rows.setItemChecked(0, true);
            rows.setItemChecked(1, true);
            click(select.findViewById(R.id.cl_ok));
        });
        // The total sums lengths and prices: 0:30 plus 0:45 is 1:15, and 20 plus 30 is 50.
        assertEquals("Standard service\n0:30 h / 20.0  $\nMonday service\n0:45 h / 30.0  $\nTotal:  1:15 h / 50 $\n",
                saveShowing(screen.get(), R.id.service_list));
        // Stored as comma-separated id:count pairs, with one of each service.
        assertEquals("1:1,2:1", columns(lastId(), R.string.db_column_appointment_service_ids));
    }

    @Test
    public void locationPickedOnTheMapIsReadBackAndSaved() {
        ActivityController<AddAppointmentActivity> screen = freePlace(15, 0);
        click(screen.get().findViewById(R.id.locbutton));
        answer(screen, MapItemLocationAct.class, map -> {
            MapView view = map.findViewById(R.id.topActivityMapviewMap);
            long now = SystemClock.uptimeMillis();
            // Down and up at the same point 50 ms apart make a tap; the one-second idle lets the
            // map handle it before save.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            click(map.findViewById(R.id.topActivityImageButtonSave));
        });
        save(screen.get());
        SharedPreferences picked = main.getSharedPreferences(main.getPackageName(), 0);
        // -1 is the default when no position was stored.
        float latitude = picked.getFloat(main.getString(R.string.keyProximityTravelGpsReferenceLatitudeOne), -1);
        float longitude = picked.getFloat(main.getString(R.string.keyProximityTravelGpsReferenceLongitudeOne), -1);
        assertTrue(latitude + "," + longitude, latitude != -1 && longitude != -1);
        String[] saved = columns(lastId(), R.string.db_column_appointment_geoloc_lat, R.string.db_column_appointment_geoloc_lng).split(" ");
        // The tolerance of 1e-4 covers the float stored in the preferences against the double
        // parsed from the table.
        assertEquals(latitude, Double.parseDouble(saved[0]), 1e-4);
        assertEquals(longitude, Double.parseDouble(saved[1]), 1e-4);
    }

    @Test
    public void adStripShowsWhileNotPremium() {
        View strip = freePlace(15, 0).get().findViewById(R.id.appointement_banner_placeholder);
        assertTrue(strip.isShown());
        // Without premium, the placeholder's first child is the ad view.
        assertTrue(((ViewGroup) strip).getChildAt(0) instanceof AdView);
    }
}
