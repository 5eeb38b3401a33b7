/*
 * Robolectric tests of the main calendar screen, built with the seeded database that puts eight
 * appointments on today and tomorrow. start launches the screen and idles the main looper, and
 * each test must call it before any helper that reads the activity field. The helpers find day
 * columns, day headers and appointment buttons by type through Screens.views and identify
 * appointments by rideId. They answer long-press menus by item id through the latest PopupMenu.
 * Dates are chosen by driving a real DatePickerAct and passing its result back to the calendar,
 * just as a returning activity would.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.DayCellView;
import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;
import widget.DayButton;
import widget.WeekDayButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests read and write the shared database and its settings directly, and then check the
 * screen against them.
 */
@RunWith(RobolectricTestRunner.class)
public class CsAppMl21ActivityTest {

    /**
     * Set by start. The settings test calls start a second time so that a new screen reads the
     * changed settings.
     */
    private CsAppMl21Activity activity;

    @Test
    public void startShowsTodaysSeededAppointments() {
        start();

        Calendar today = Calendar.getInstance();
        Set<Long> seededToday = new HashSet<>();
        // The month column is compared with Calendar.MONTH directly, so months are stored
        // zero-based.
        Cursor cursor = new DatabaseHelper(activity).getReadableDatabase().query(activity.getString(R.string.db_table_appointment),
                new String[] {"_id"}, activity.getString(R.string.db_column_appointment_year) + " = ? AND "
                        + activity.getString(R.string.db_column_appointment_month) + " = ? AND "
                        + activity.getString(R.string.db_column_appointment_day) + " = ?",
                new String[] {"" + today.get(Calendar.YEAR), "" + today.get(Calendar.MONTH), "" + today.get(Calendar.DAY_OF_MONTH)},
                null, null, null);
        while (cursor.moveToNext()) {
            seededToday.add(cursor.getLong(0));
        }
        cursor.close();
        // The seeded data must put exactly eight appointments on today.
        assertEquals(8, seededToday.size());

        Set<Long> shown = new HashSet<>();
        for (AppointmentButton button : appointments()) {
            shown.add(button.rideId);
            // Each ends where its length says, high enough to show its label.
            assertTrue(button.getText() + " is " + button.getHeight() + " px high",
                    button.getLayoutParams().height > 0 && button.getHeight() >= button.getLineHeight());
        }
        // Shown may also hold other days' appointments; only today's have to be among them.
        assertTrue(shown + " lacks " + seededToday, shown.containsAll(seededToday));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapOnAppointmentShowsItsDetails() {
        start();
        // The detail panel animates in, which is why idle runs before its views are checked.
        appointments().get(0).performClick();
        idle();

        assertTrue(activity.findViewById(R.id.customerFrame).isShown());
        // The first appointment lasts 15 minutes and starts at 10:15.
        assertEquals("0:15 h", text(R.id.txtRideDuration));
        assertTrue(text(R.id.txtRideDate), text(R.id.txtRideDate).contains("10:15"));
        assertEquals("Appointment note0", text(R.id.txtRideNotes));
        assertTrue(text(R.id.txtCustomerName).contains(" / "));
        // The panel holds its header and all of its scrolled content.
        View content = (View) activity.findViewById(R.id.txtRideNotes).getParent();
        // The panel must be at least as high as its header plus its scrolled content, so nothing
        // is cut off.
        assertTrue(activity.findViewById(R.id.customerFrame).getHeight() + " px",
                activity.findViewById(R.id.customerFrame).getHeight() >= activity.findViewById(R.id.colorAddress).getHeight() + content.getHeight());
    }

    @Test
    public void appointmentMenuEditsOrDeletesIt() {
        start();
        AppointmentButton button = appointments().get(0);

        // Item 1 of the appointment menu edits it and item 2 deletes it.
        button.performLongClick();
        menuItem(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(button.rideId, edit.getLongExtra("appointment_db_id", -1));

        button.performLongClick();
        menuItem(2);
        idle();
        // The row is gone, and after idle the rebuilt screen no longer has its button.
        assertEquals(0, Screens.count(activity, R.string.db_table_appointment, "_id = ?", "" + button.rideId));
        assertFalse(ids().contains(button.rideId));
    }

    @Test
    public void dayMenuCopiesMovesAndDeletesADay() {
        start();
        // Ten days ahead has no seeded appointments.
        Calendar free = day(10);

        // Item 1 of the header menu copies the day, so both days end with eight rows.
        dayMenu(0, 1, free);
        assertEquals(8, rowsOn(day(0)));
        assertEquals(8, rowsOn(free));

        // A copy onto a day that has appointments is refused.
        dayMenu(1, 1, free);
        assertEquals(8, rowsOn(free));
        assertEquals(activity.getString(R.string.calendar_day_not_free), ShadowToast.getTextOfLatestToast());

        // Item 2 moves tomorrow's eight rows to day 12 and leaves tomorrow empty.
        dayMenu(1, 2, day(12));
        assertEquals(0, rowsOn(day(1)));
        assertEquals(8, rowsOn(day(12)));

        // Item 3 deletes today's rows and removes their buttons from the first column.
        header(0).performLongClick();
        menuItem(3);
        idle();
        assertEquals(0, rowsOn(day(0)));
        assertEquals(0, Screens.views(column(0), AppointmentButton.class).size());
    }

    @Test
    public void longPressOnFreePlaceStartsANewAppointmentThere() {
        start();
        DayLinearLayout tomorrow = column(1);
        // The touch lands two slot heights down tomorrow's column. With the settings in force,
        // that place turns into the 10:30 start sent to the new appointment.
        int slotHeight = activity.getResources().getDimensionPixelSize(R.dimen.cal_hour_122e49ar14);
        tomorrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 2 * slotHeight, 0));
        tomorrow.performLongClick();
        menuItem(1);

        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), add.getComponent().getClassName());
        Calendar day = day(1);
        assertEquals(Arrays.asList(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 10, 30),
                Arrays.asList(add.getIntExtra("year", -1), add.getIntExtra("month", -1), add.getIntExtra("day", -1), add.getIntExtra("hour", -1), add.getIntExtra("minute", -1)));

        // Its OK answer rebuilds the days from the database.
        long gone = appointments().get(0).rideId;
        // The row is deleted behind the screen's back, so only a rebuild from the database can
        // remove its button.
        Screens.db(activity).delete(activity.getString(R.string.db_table_appointment), "_id = ?", new String[] {"" + gone});
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        idle();
        assertFalse(ids().contains(gone));
    }

    @Test
    public void pickedDateOrTappedHeaderMovesTheCalendar() {
        start();
        // The date title opens the picker with its own view id and today's date as extras.
        activity.findViewById(R.id.mainSelectedDate).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        Calendar today = day(0);
        assertEquals(Arrays.asList(R.id.mainSelectedDate, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
                Arrays.asList(started.getIntExtra("svi", -1), started.getIntExtra("y", -1), started.getIntExtra("m", -1), started.getIntExtra("d", -1)));

        // A past Sunday: the picker's last column.
        Calendar sunday = day(-40);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday.add(Calendar.DATE, 1);
        }
        pick(started, sunday);
        assertShown(sunday);

        // Tapping the third header makes that day, two after the Sunday, the first column.
        header(2).performClick();
        idle();
        sunday.add(Calendar.DATE, 2);
        assertShown(sunday);
    }

    @Test
    public void optionsMenuEntriesStartTheirScreens() {
        start();
        // onCreateOptionsMenu fills a RoboMenu, so the items can be selected without a visible
        // action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // An item with a submenu is replaced by the submenu's items; only leaf items start
            // screens.
            Menu templates = menu.getItem(i).getSubMenu();
            for (int j = 0; templates != null && j < templates.size(); j++) {
                items.add(templates.getItem(j));
            }
            if (templates == null) {
                items.add(menu.getItem(i));
            }
        }
        List<String> started = new ArrayList<>();
        for (MenuItem item : items) {
            assertTrue(activity.onOptionsItemSelected(item));
            started.add(describe(shadowOf(activity).getNextStartedActivity()));
        }

        Calendar today = day(0);
        String storage = activity.getString(R.string.res_intent_extra) + "=" + DatabaseInitializer.getValue(activity, activity.getString(R.string.SETTINGS_KEY_STORAGE_PATH));
        String files = "FileManagerActivity md=" + FileManagerActivity.SELECT_MODE + " " + storage + " sf=.txt";
        List<String> expected = Arrays.asList("MapMainOSMAct d=" + today.get(Calendar.DAY_OF_MONTH) + " m=" + today.get(Calendar.MONTH) + " y=" + today.get(Calendar.YEAR),
                "MapCustomersOSMAct", "SearchRsv_v2", "ActHistoryLog", "LogViewActivity",
                "EditMessageTemplatesAct md=0", "EditMessageTemplatesAct md=1", "EditMessageTemplatesAct md=2", "EditMessageTemplatesAct md=3", "EditMessageTemplatesAct md=4",
                "FileManagerActivity " + storage, files, files, "DiskSpaceInfoAct", "InfoDialogAct");
        // Both lists are sorted, so the order of the menu does not matter, only the set of screens
        // started.
        Collections.sort(expected);
        Collections.sort(started);
        assertEquals(expected, started);
    }

    @Test
    public void calendarFollowsItsSettings() {
        start();
        Calendar tomorrow = day(1);
        // Three days are shown, each split into 30-minute slots from 08:00 to 12:00.
        setting(R.string.preference_days_count_key, "3");
        setting(R.string.preference_desired_gap_between_appointments_key, "30");
        setting(R.string.SETTINGS_KEY_RESERVATION_START, "08:00");
        setting(R.string.SETTINGS_KEY_RESERVATION_END, "12:00");
        // Monday = 1 .. Sunday = 7
        setting(R.string.preference_off_days_of_week_key, "" + ((tomorrow.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
        setting(R.string.preference_label_on_the_button_key, "" + activity.getResources().getInteger(R.integer.display_name_of_appointment_second));
        start();

        List<DayLinearLayout> days = Screens.views(activity.getWindow().getDecorView(), DayLinearLayout.class);
        assertEquals(3, days.size());
        // Only the middle column, tomorrow, is barred.
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(days.get(0).isBarred(), days.get(1).isBarred(), days.get(2).isBarred()));
        List<String> slots = new ArrayList<>();
        for (DayButton slot : Screens.views(activity.getWindow().getDecorView(), DayButton.class)) {
            slots.add(slot.getText().toString());
        }
        // Eight half-hour labels fill 08:00 to 12:00; 12:00 itself gets no slot.
        assertEquals(Arrays.asList("08:00", "08:30", "09:00", "09:30", "10:00", "10:30", "11:00", "11:30"), slots);
        // 10:15 to 10:30 is half a slot, labelled with its customers' names.
        AppointmentButton first = appointments().get(0);
        // A quarter hour is half of a slot height, less the extra clearance a day column takes.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.cal_hour_122e49ar14) / 2 - activity.getResources().getDimensionPixelSize(R.dimen.actual_day_extra_hor_clearance_18), first.getHeight());
        assertEquals("Green Greta, Brown Ben", first.getText().toString());
    }

    /** The main screen as the launcher starts it, its posted views added and laid out. */
    private void start() {
        // setup() takes the screen through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(CsAppMl21Activity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Without idle, the views the screen posts after setup would not yet be added or laid out.
        idle();
    }

    /** Runs the posted work and the next frames (layout, the panel's animation). */
    private static void idle() {
        // Advances the looper's clock by 100 ms and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<AppointmentButton> appointments() {
        return Screens.views(activity.getWindow().getDecorView(), AppointmentButton.class);
    }

    private Set<Long> ids() {
        Set<Long> ids = new HashSet<>();
        for (AppointmentButton button : appointments()) {
            ids.add(button.rideId);
        }
        return ids;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns a new Calendar set to now, moved by whole days; a negative count moves it back.
     */
    private static Calendar day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return day;
    }

    private int rowsOn(Calendar day) {
        // Counts the rows with this year, zero-based month and day of month.
        return Screens.count(activity, R.string.db_table_appointment, activity.getString(R.string.db_column_appointment_year) + " = ? AND "
                + activity.getString(R.string.db_column_appointment_month) + " = ? AND " + activity.getString(R.string.db_column_appointment_day) + " = ?",
                "" + day.get(Calendar.YEAR), "" + day.get(Calendar.MONTH), "" + day.get(Calendar.DAY_OF_MONTH));
    }

    private void setting(int key, String value) {
        // Writes straight to the settings store. A screen that is already built does not reread it
        // here, which is why the settings test starts again.
        DatabaseInitializer.setValue(activity, activity.getString(key), value);
    }

    private static void menuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Fails when the latest popup has no item with this id or the item is not handled.
        assertTrue(menu.getMenu().performIdentifierAction(id, 0));
    }

    private DayLinearLayout column(int index) {
        // The index is into the list Screens.views returns; 0 is the day shown first.
        return Screens.views(activity.getWindow().getDecorView(), DayLinearLayout.class).get(index);
    }

    private WeekDayButton header(int index) {
        return Screens.views(activity.getWindow().getDecorView(), WeekDayButton.class).get(index);
    }

    /** The day header's menu item at the day shown at index, its target date picked. */
    private void dayMenu(int index, int item, Calendar target) {
        // Header items that need a target date start the picker, and pick answers it.
        header(index).performLongClick();
        menuItem(item);
        pick(shadowOf(activity).getNextStartedActivity(), target);
    }

    /**
     * Answers the started DatePickerAct as a user does, by a tap on the date's cell, which must
     * lie on the screen.
     */
    private void pick(Intent started, Calendar date) {
        assertEquals(DatePickerAct.class.getName(), started.getComponent().getClassName());
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, started).setup().get();
        idle();
        // Counts the months from the picker's start to the target. For a start in month 1 and a
        // target in month 10 of the year before, (−1)·12 + 10 − 1 = −3 gives three taps on
        // devBack.
        int months = (date.get(Calendar.YEAR) - started.getIntExtra("y", 0)) * 12 + date.get(Calendar.MONTH) - started.getIntExtra("m", 0);
        for (int i = 0; i < Math.abs(months); i++) {
            picker.findViewById(months < 0 ? R.id.devBack : R.id.devNext).performClick();
            idle();
        }
        // The weekday header reads on the screen's background.
        TypedValue background = new TypedValue();
        picker.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        TextView monday = Screens.views(picker.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> "dy0".contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())).findFirst().get();
        // Weekday text must differ from the background in luminance by more than half.
        assertTrue(Math.abs(Color.luminance(monday.getCurrentTextColor()) - Color.luminance(background.data)) > 0.5f);

        for (DayCellView cell : Screens.views(picker.getWindow().getDecorView(), DayCellView.class)) {
            // Cells with empty text are padding, so only a real day's cell is clicked.
            if (cell.getText().length() > 0 && cell.year == date.get(Calendar.YEAR) && cell.month == date.get(Calendar.MONTH) && cell.day == date.get(Calendar.DAY_OF_MONTH)) {
                int[] at = new int[2];
                cell.getLocationOnScreen(at);
                // The cell must end inside the display width, so a user could reach it.
                assertTrue(at[0] + cell.getWidth() + " px", at[0] + cell.getWidth() <= picker.getResources().getDisplayMetrics().widthPixels);
                cell.performClick();
            }
        }
        // Clicking the date must close the picker; its result is then handed to the calendar.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** The title names the date and the first day column is that date. */
    private void assertShown(Calendar date) {
        // Formatted in FULL style with the default locale, just as the title is checked.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(date.getTime()), text(R.id.mainSelectedDate));
        DayLinearLayout first = column(0);
        assertEquals(Arrays.asList(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)), Arrays.asList(first.year, first.month, first.day));
    }

    /** The started screen's class and its extras, sorted by key. */
    private static String describe(Intent intent) {
        // The greedy pattern drops everything up to the last dot, leaving the simple class name.
        StringBuilder text = new StringBuilder(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        // A TreeSet orders the extras by key, so the same intent always gives the same text; with
        // no extras, only the class name is left.
        for (String key : new TreeSet<>(intent.getExtras() == null ? new HashSet<String>() : intent.getExtras().keySet())) {
            text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        }
        return text.toString();
    }
}
