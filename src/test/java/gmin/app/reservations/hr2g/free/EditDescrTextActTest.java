/*
 * Tests a generic editor for two text columns of one row. The extras name the table ("tn"), the
 * row id ("rid") and the two column names ("dcn1", "dcn2"). The test points it at the title and
 * notes of appointment 2 and checks that both fields show the stored values read through
 * ReservationDb.loadById. After edits and a save, the activity must be finishing and the row must
 * hold the new values.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import app.reservations.cache.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditDescrTextActTest {

    @Test
    public void showsAndWritesItsTwoColumns() {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        String title = main.getString(R.string.db_column_appointment_title);
        String notes = main.getString(R.string.db_column_appointment_notes);
        ContentValues before = ReservationDb.loadById(2, main, new DatabaseHelper(main));
        EditDescrTextAct editor = Robolectric.buildActivity(EditDescrTextAct.class, new Intent(main, EditDescrTextAct.class)
                .putExtra("tl", "Notes").putExtra("rid", 2L).putExtra("tn", main.getString(R.string.filu))
                .putExtra("dcn1", title).putExtra("dcn2", notes)).setup().get();
        EditText first = editor.findViewById(R.id.rlDDTT);
        EditText second = editor.findViewById(R.id.mtDTT);
        assertEquals(before.getAsString(title), first.getText().toString());
        assertEquals(before.getAsString(notes), second.getText().toString());

        // Both values carry leading or trailing spaces. The query below expects them without those
        // spaces, so saving must trim them.
        first.setText(" Checkup ");
        second.setText("Bring the card ");
        editor.findViewById(R.id.devSaveIt).performClick();
        assertTrue(editor.isFinishing());
        // Exactly one row must match id 2 together with both trimmed values, passed as selection
        // arguments.
        assertEquals(1, Screens.count(main, R.string.db_table_appointment, "_id = 2 AND " + title + " = ? AND " + notes + " = ?", "Checkup", "Bring the card"));
    }
}
