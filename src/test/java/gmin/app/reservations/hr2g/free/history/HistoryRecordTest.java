/*
 * Drives the appointment screen the way a user does, to check that saving an appointment writes
 * exactly one history record copying its fields, and that a later edit updates that same record
 * instead of adding a second one. The static helpers chain together. startNew opens the screen for
 * a new slot, types a title and answers the customer-pick request. saveWithPlace adds notes, a
 * location text and a position returned by the map picker. save taps the save button, drains the
 * main looper and reads back the highest appointment id. The helpers assume a Robolectric test in
 * which the main screen has already been set up.
 */
package gmin.app.reservations.hr2g.free.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Calendar;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ReservationRepository;
import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;
import gmin.app.reservations.hr2g.free.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryRecordTest {

    @Test
    public void savingAnAppointmentWritesItsRecordAndASecondSaveUpdatesIt() {
        // The main screen is set up first and then serves as the context for the database helper
        // and for every string-resource lookup below.
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        Calendar start = Calendar.getInstance();
        // Calendar months are zero-based, so 0 is January. Seconds are set to 0 here and
        // milliseconds on the next line because the screen receives only year, month, day, hour
        // and minute as extras. Leftover seconds or milliseconds from getInstance would make the
        // time comparisons below fail.
        start.set(2030, 0, 15, 9, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        long id = saveWithPlace(main, start, "Checkup", 3L);

        DatabaseHelper db = new DatabaseHelper(main);
        ContentValues appointment = ReservationDb.loadById(id, main, db);
        ContentValues record = ReservationRepository.getValues(id, main, db);
        // The end time is built from the stored end hour and minute, so the test does not
        // hard-code the screen's default length. A clone is needed because Calendar is mutable and
        // start is still compared below.
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, appointment.getAsInteger(main.getString(R.string.db_column_appointment_end_hour)));
        end.set(Calendar.MINUTE, appointment.getAsInteger(main.getString(R.string.db_column_appointment_end_minutes)));
        // A null selection counts every row of the records table, so 1 means the save wrote
        // exactly one record.
        assertEquals(1, Screens.count(main, R.string.db_table_records, null));
        assertEquals("Checkup", record.getAsString(main.getString(R.string.RReservation_name)));
        assertEquals("Bring the file", record.getAsString(main.getString(R.string.RReservation_memo)));
        assertEquals("Main St 1", record.getAsString(main.getString(R.string.RReservation_address1)));
        assertEquals("-1,3", record.getAsString(main.getString(R.string.RReservation_rides_rs)));
        // The delta is 0 because the map result's double extras are expected to reach the record
        // unchanged.
        assertEquals(45.5, record.getAsDouble(main.getString(R.string.P_LATITUDE)), 0);
        assertEquals(9.25, record.getAsDouble(main.getString(R.string.P_LONGITUDE)), 0);
        assertEquals(start.getTimeInMillis(), (long) record.getAsLong(main.getString(R.string.RReservation_rsvtn_time)));
        assertEquals(start.getTimeInMillis(), (long) record.getAsLong(main.getString(R.string.RAction_start_time)));
        assertEquals(end.getTimeInMillis(), (long) record.getAsLong(main.getString(R.string.RAction_finish_time)));

        // A closing comment, through the dialog the history entry's comment button starts.
        DlgAddHistClosingComment comment = Robolectric.buildActivity(DlgAddHistClosingComment.class,
                new Intent(main, DlgAddHistClosingComment.class).putExtra("id", id).putExtra("md", 1)).setup().get();
        ((EditText) comment.findViewById(R.id.dlg_add_hist_closing_comment_edittext)).setText("Went well");
        // The comment is saved before the edit, so the second save must keep a field that the
        // appointment screen itself never sets.
        comment.findViewById(R.id.dlg_add_hist_closing_comment_button_si).performClick();

        // The same appointment edited, as the main screen's appointment menu starts it.
        AddAppointmentActivity add = Robolectric.buildActivity(AddAppointmentActivity.class, new Intent(main, AddAppointmentActivity.class)
                .putExtra("appointment_db_id", Long.valueOf(id))).setup().get();
        ((EditText) add.findViewById(R.id.titleinput)).setText("Checkup again");
        save(add);

        // The record is read again because the earlier values were loaded before the edit.
        record = ReservationRepository.getValues(id, main, db);
        // The count is still 1 after the second save: the record for this appointment id was
        // updated, not inserted again.
        assertEquals(1, Screens.count(main, R.string.db_table_records, null));
        assertEquals("Checkup again", record.getAsString(main.getString(R.string.RReservation_name)));
        assertEquals("Went well", record.getAsString(main.getString(R.string.data_column_rez_finished_comment)));
    }

    /**
     * The appointment screen for a new appointment at start, as the main screen's free-place menu
     * starts it, with a title and a customer picked from the customer list.
     */
    public static AddAppointmentActivity startNew(Activity main, Calendar start, String title, long customer) {
        // Date and time go in as separate int extras, and the month stays zero-based as Calendar
        // returns it.
        AddAppointmentActivity add = Robolectric.buildActivity(AddAppointmentActivity.class, new Intent(main, AddAppointmentActivity.class)
                .putExtra("year", start.get(Calendar.YEAR)).putExtra("month", start.get(Calendar.MONTH)).putExtra("day", start.get(Calendar.DAY_OF_MONTH))
                .putExtra("hour", start.get(Calendar.HOUR_OF_DAY)).putExtra("minute", start.get(Calendar.MINUTE))).setup().get();
        ((EditText) add.findViewById(R.id.titleinput)).setText(title);
        add.findViewById(R.id.add_button).performClick();
        // getNextStartedActivity pops the intent that the add button just started, so it must
        // follow the click directly. Answering it with RESULT_OK and a "pid" extra stands in for
        // the customer list's reply.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("pid", customer));
        // Lets work posted to the main thread by the result handler run before the caller reads or
        // edits fields.
        idle();
        return add;
    }

    /** Saves a new appointment with notes, a location text and a position picked on the map. */
    public static long saveWithPlace(Activity main, Calendar start, String title, long customer) {
        AddAppointmentActivity add = startNew(main, start, title, customer);
        ((EditText) add.findViewById(R.id.notesinput)).setText("Bring the file");
        ((EditText) add.findViewById(R.id.text_location)).setText("Main St 1");
        add.findViewById(R.id.locbutton).performClick();
        // The map picker's reply carries the position as "lat" and "lng" double extras, which the
        // record test later expects exactly.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("lat", 45.5).putExtra("lng", 9.25));
        return save(add);
    }

    /** Today at the given hour. */
    public static Calendar today(int hour) {
        // Only hour and minute are fixed; seconds and milliseconds keep the current time, so two
        // calls differ by the elapsed time.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        return start;
    }

    /** Taps save and returns the id of the newest appointment. */
    public static long save(AddAppointmentActivity add) {
        add.findViewById(R.id.archivebutton2).performClick();
        idle();
        // Checking RESULT_OK makes a refused save fail here rather than returning some unrelated
        // id.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Relies on the saved row having the highest _id, which holds for a new row when ids only
        // grow. On an edit it just returns the newest id, and the edit in the test ignores it.
        return DatabaseUtils.longForQuery(Screens.db(add), "SELECT max(_id) FROM " + add.getString(R.string.db_table_appointment), null);
    }

    public static void idle() {
        // idleFor advances the paused looper's clock by one second, so delayed posts due within
        // that second run too, not only the ones already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
