/*
 * Reads every row of the history table sorted by time and then _id, so entries logged in the same
 * millisecond keep their insertion order. Each row becomes a short date, a medium time, two spaces
 * and the event text.
 */
package app.reservations.cache;

import android.content.Context;
import android.database.Cursor;

import java.text.DateFormat;
import java.util.Date;

import gmin.app.reservations.hr2g.free.R;

/**
 * Builds the text of the event log: one line per entry, oldest first, with its date, time and
 * event name (code 2: appointments added, changed or deleted).
 */
public class LogFormatter {

    public static String format(Context context, DatabaseInitializer settings, DatabaseHelper db) {
        String timeColumn = context.getString(R.string.history_table_column_0);
        String codeColumn = context.getString(R.string.history_table_column_1);
        // Uses the device locale's date and time patterns.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        StringBuilder text = new StringBuilder();
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.history_table_name),
                new String[]{timeColumn, codeColumn}, null, null, null, null, timeColumn + ", _id", null);
        while (cursor.moveToNext()) {
            int code = cursor.getInt(1);
            text.append(dateFormat.format(new Date(cursor.getLong(0))))
                    .append("  ")
                    .append(code == 2 ? context.getString(R.string.log_event_appointments_changed) : "#" + code)
                    .append("\n");
        }
        cursor.close();
        return text.toString();
    }
}
