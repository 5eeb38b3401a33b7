package app.reservations.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

/**
 * Reads and writes the record table (R.string.db_table_records, made by DatabaseHelper.onCreate):
 * one row per reservation record with its start and finish times, texts and position, as the
 * history and timeline screens show them.
 */
public class ReservationRepository {

    /**
     * Ids of all records, in the order they were added.
     */
    public static ArrayList<Long> listIds(Context context, DatabaseHelper db) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.db_table_records),
                new String[]{"_id"}, null, null, null, null, "_id");
        if (cursor != null) {
            while (cursor.moveToNext())
                ids.add(cursor.getLong(0));
            cursor.close();
        }
        return ids;
    }

    /**
     * Every column of the record with that id, or null when no record has it.
     */
    public static ContentValues getValues(long id, Context context, DatabaseHelper db) {
        ContentValues values = null;
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.db_table_records),
                null, "_id = ?", new String[]{"" + id}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Writes the given columns into the record with that id.
     */
    public static void updateValues(long id, ContentValues values, Context context, DatabaseHelper db) {
        db.getWritableDatabase().update(context.getString(R.string.db_table_records), values,
                "_id = ?", new String[]{"" + id});
    }

    /**
     * A time column of a loaded record, -1 when it holds none.
     */
    public static long timeOf(ContentValues values, String column) {
        Long time = values.getAsLong(column);
        return time == null ? -1L : time;
    }
}
