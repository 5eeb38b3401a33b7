/*
 * Tests that import restores exactly what export wrote. Both tables are saved as text, and menu
 * item 8 exports by accepting in the file manager. The test then changes and deletes rows and
 * imports appointments.txt through item 9 and customers.txt through item 10. The text must match
 * again. Giving the appointments file to the customer import must show the wrong-file toast and
 * leave both tables unchanged.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    @Test
    public void importRestoresWhatExportWroteAndRefusesAnotherTablesFile() {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        SQLiteDatabase db = Screens.db(main);
        String appointments = main.getString(R.string.db_table_appointment);
        String customers = main.getString(R.string.DBTableName);
        // The snapshot joins both tables, each ordered by _id, so one comparison covers both
        // imports.
        String exported = rows(db, appointments) + rows(db, customers);
        // A null file means the file manager's accept button is pressed instead of a file being
        // chosen.
        pick(main, 8, null);

        ContentValues changed = new ContentValues();
        changed.put(main.getString(R.string.db_column_appointment_title), "changed");
        db.update(appointments, changed, null, null);
        // The lowest-id appointment is deleted, so the import must insert a row again and not only
        // update existing ones.
        db.delete(appointments, "_id = (SELECT MIN(_id) FROM " + appointments + ")", null);
        changed.clear();
        changed.put(main.getString(R.string.db_column_customer_first_name), "changed");
        db.update(customers, changed, null, null);
        db.delete(customers, "_id = (SELECT MAX(_id) FROM " + customers + ")", null);
        // This proves the changes reached the tables, so the later equality can only come from the
        // import.
        assertNotEquals(exported, rows(db, appointments) + rows(db, customers));

        pick(main, 9, "appointments.txt");
        pick(main, 10, "customers.txt");
        assertEquals(exported, rows(db, appointments) + rows(db, customers));

        // Item 10 is given the appointments file, which its import must refuse.
        pick(main, 10, "appointments.txt");
        assertEquals(main.getString(R.string.calendar_import_wrong_file), ShadowToast.getTextOfLatestToast());
        // The refused import must leave both tables as the earlier import left them.
        assertEquals(exported, rows(db, appointments) + rows(db, customers));
    }

    /** Chooses the menu item and answers the file manager it starts: accept, or a click on the named file. */
    private static void pick(CsAppMl21Activity main, int menuItem, String file) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent started = shadowOf(main).getNextStartedActivity();
        FileManagerActivity picker = Robolectric.buildActivity(FileManagerActivity.class, started).setup().get();
        View root = picker.getWindow().getDecorView();
        (file == null ? picker.findViewById(R.id.btnActionAccept) : (View) Screens.withText(root, file).getParent()).performClick();
        // The file manager's result is delivered to the main activity as the answer to the intent
        // it started.
        shadowOf(main).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static String rows(SQLiteDatabase db, String table) {
        StringBuilder text = new StringBuilder();
        // Ordering by _id makes the snapshot independent of the order rows are stored in.
        try (Cursor cursor = db.query(table, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The export reads a number that is not set as 0.
                    text.append(cursor.isNull(i) ? "0" : cursor.getString(i)).append('|');
                }
                // Every column, the last one too, ends with "|", and each row ends with a newline,
                // so two snapshots are equal only if every cell matches.
                text.append('\n');
            }
        }
        return text.toString();
    }
}
