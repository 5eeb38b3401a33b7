/*
 * Tests the servant editor reached from the appointment screen's team help button, using
 * CustomerPopupTest's openAppointment, tap and answer. saveServant fills in the names, saves,
 * hands the editor's result back to the appointment screen and checks that the team button shows
 * the name. The tests then count rows of the table named by LOCATION_TABLE_NAME, whose servant
 * columns they query. An unchanged count shows an existing servant was edited. A count one higher,
 * with the new row active, shows a new servant was created.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustomerPopupTest.answer;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.openAppointment;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The servant editor, opened from the appointment screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServantActivityTest {

    /** Opens the editor from the appointment screen, names the servant and saves; returns the saved id. */
    private static long saveServant(AddAppointmentActivity appointment, String firstName) {
        // tap clicks the view on the appointment screen and returns the intent that click started.
        Intent started = tap(appointment, appointment.findViewById(R.id.team_help_button));
        UpdateServantActivity editor = Robolectric.buildActivity(UpdateServantActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.us_first_name)).setText(firstName);
        ((EditText) editor.findViewById(R.id.us_name)).setText("Stone");
        // Saving sets the editor's result, which the next line expects to be RESULT_OK.
        editor.findViewById(R.id.us_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // answer hands the editor's result back to the appointment screen as the reply to the
        // intent it started.
        answer(appointment, started, editor);
        // The button shows the first name and surname joined with no space, for example "Sam" and
        // "Stone" give "SamStone".
        assertEquals(firstName + "Stone", ((Button) appointment.findViewById(R.id.teamaddbtn)).getText().toString());
        // Returns -1 if the result has no servant_db_id extra.
        return shadowOf(editor).getResultIntent().getLongExtra("servant_db_id", -1);
    }

    @Test
    public void editingChangesTheAppointmentsServant() {
        AddAppointmentActivity appointment = openAppointment();
        // A null where clause counts every row, giving the number of servants before the edit.
        int servants = Screens.count(appointment, R.string.LOCATION_TABLE_NAME, null);

        long id = saveServant(appointment, "Sam");
        // The count is unchanged, so saving edited an existing row instead of adding one.
        assertEquals(servants, Screens.count(appointment, R.string.LOCATION_TABLE_NAME, null));
        // The row with the returned id now has the first name Sam.
        assertEquals(1, Screens.count(appointment, R.string.LOCATION_TABLE_NAME, "_id = ? AND " + appointment.getString(R.string.db_column_servant_first_name) + " = ?", "" + id, "Sam"));
    }

    @Test
    public void withNoActiveServantANewOneIsCreated() {
        Activity calendar = Robolectric.setupActivity(CsAppMl21Activity.class);
        ContentValues inactive = new ContentValues();
        inactive.put(calendar.getString(R.string.db_column_servant_active_flag), 0);
        // A null where clause sets the active flag to 0 on every row, so the appointment screen
        // finds no active servant.
        Screens.db(calendar).update(calendar.getString(R.string.LOCATION_TABLE_NAME), inactive, null, null);
        int servants = Screens.count(calendar, R.string.LOCATION_TABLE_NAME, null);
        // Opens the appointment screen for 7 January 2030 at 10:00, with month 0 as in Calendar
        // numbering.
        AddAppointmentActivity appointment = openAppointment(new Intent().putExtra("year", 2030).putExtra("month", 0)
                .putExtra("day", 7).putExtra("hour", 10).putExtra("minute", 0));

        long id = saveServant(appointment, "Nina");
        // The count grows by one, so a new row was inserted.
        assertEquals(servants + 1, Screens.count(appointment, R.string.LOCATION_TABLE_NAME, null));
        // The new row is stored with its active flag set to 1.
        assertEquals(1, Screens.count(appointment, R.string.LOCATION_TABLE_NAME, "_id = ? AND " + appointment.getString(R.string.db_column_servant_active_flag) + " = 1", "" + id));
    }
}
