/*
 * Writes one event row with its time in milliseconds and its numeric code. It opens a
 * DatabaseHelper for this call alone and closes it in finally, even if the insert throws.
 * LogFormatter reads the same two columns back.
 */
package app.reservations.cache;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.hr2g.free.R;

/**
 * Appends an entry (time and event code) to the event log table that LogViewActivity shows.
 */
public class EventLogger {

    public void logEvent(Context context, long timeMillis, int code) {
        DatabaseHelper db = new DatabaseHelper(context);
        try {
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.history_table_column_0), timeMillis);
            values.put(context.getString(R.string.history_table_column_1), code);
            db.getWritableDatabase().insert(context.getString(R.string.history_table_name), null, values);
        } finally {
            db.close();
        }
    }
}
