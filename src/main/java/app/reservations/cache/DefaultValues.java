/*
 * Reads servant rows from the location table and turns them into maps keyed by servant id: colour
 * code, background drawable and name. Rows are copied whole by readRow into ContentValues and
 * wrapped in ReservationRecord. Each map builder runs getColorRecords, so every call scans the
 * whole table again. Colour codes become drawables by indexing an array resource. All queries use
 * the caller's DatabaseHelper except loadDefaultId, which opens and closes its own.
 */
package app.reservations.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import gmin.app.reservations.hr2g.free.R;

/**
 * Reads the servant (group) table: its rows, their colour codes and names, and the default
 * servant. A colour code indexes the drawable array servant_backgrounds.
 */
public class DefaultValues {

    /** Colour codes given to the sample servants; index 0 is unused. */
    public static final Integer[] defaultIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * Copies the cursor's current row into ContentValues keyed by column name and keeps each
     * column's stored type: integers as Long, floats as Double, nulls as null, and text or blobs
     * through getString.
     */
    private static ContentValues readRow(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: values.put(column, cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: values.put(column, cursor.getDouble(i)); break;
                case Cursor.FIELD_TYPE_NULL: values.putNull(column); break;
                default: values.put(column, cursor.getString(i));
            }
        }
        return values;
    }

    /**
     * Every row and column of the servant table, ordered by _id; the caller must close the cursor.
     */
    private static Cursor queryAll(Context context, DatabaseHelper db) {
        return db.getReadableDatabase().query(context.getString(R.string.LOCATION_TABLE_NAME),
                null, null, null, null, null, "_id", null);
    }

    /**
     * Returns every column of the servant row, or null if there is none with this id.
     */
    public static ContentValues loadValues(long servantId, Context context, DatabaseHelper db) {
        // The id goes in as a bound argument, and the limit "1" stops the query after the first
        // match.
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.LOCATION_TABLE_NAME),
                null, "_id = ?", new String[]{"" + servantId}, null, null, null, "1");
        ContentValues values = null;
        if (cursor.moveToFirst())
            values = readRow(cursor);
        cursor.close();
        return values;
    }

    /**
     * Returns the drawable that shows the colour code; unknown codes get the first one.
     */
    public static int getBackgroundRes(Context context, int colorCode) {
        TypedArray backgrounds = context.getResources().obtainTypedArray(R.array.servant_backgrounds);
        // Codes outside the array fall back to index 0, so both -1 and a code equal to the array
        // length pick the first drawable.
        int index = colorCode >= 0 && colorCode < backgrounds.length() ? colorCode : 0;
        int res = backgrounds.getResourceId(index, 0);
        // The TypedArray must be recycled once it has been read, so the resource id is taken out
        // before this call.
        backgrounds.recycle();
        return res;
    }

    /**
     * Servant id to colour code, for every servant.
     */
    public static HashMap<Long, Integer> getGroupColors(Context context, DatabaseHelper db) {
        HashMap<Long, Integer> colors = new HashMap<Long, Integer>();
        // A servant whose colour column is null is put into the map with a null value.
        for (ReservationRecord record : getColorRecords(context, db))
            colors.put(record.getId(), record.getValues().getAsInteger(context.getString(R.string.DbColAddressColor)));
        return colors;
    }

    /**
     * Servant id to background drawable, for every servant.
     */
    public static HashMap<Long, Integer> getBackgrounds(Context context, DatabaseHelper db) {
        HashMap<Long, Integer> backgrounds = new HashMap<Long, Integer>();
        for (ReservationRecord record : getColorRecords(context, db))
            backgrounds.put(record.getId(), getBackgroundRes(context, record.getValues().getAsInteger(context.getString(R.string.DbColAddressColor))));
        return backgrounds;
    }

    /**
     * Servant id to name, for every servant.
     */
    public static HashMap<Long, String> getNames(Context context, DatabaseHelper db) {
        HashMap<Long, String> names = new HashMap<Long, String>();
        for (ReservationRecord record : getColorRecords(context, db))
            names.put(record.getId(), record.getValues().getAsString(context.getString(R.string.db_column_servant_name)));
        return names;
    }

    /**
     * All servant rows in id order.
     */
    public static ArrayList<ReservationRecord> getColorRecords(Context context, DatabaseHelper db) {
        ArrayList<ReservationRecord> records = new ArrayList<ReservationRecord>();
        Cursor cursor = queryAll(context, db);
        if (cursor.moveToFirst()) {
            do {
                // The id is found by the _id column's name, so the table's column order does not
                // matter.
                records.add(new ReservationRecord(cursor.getLong(cursor.getColumnIndex("_id")), readRow(cursor)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }

    /**
     * The servant a new record gets: the first active one, or -1 if there is none.
     */
    public static long loadDefaultId(Context context) {
        // Opens its own helper and closes it in finally, so the connection is released even when
        // the query throws.
        DatabaseHelper db = new DatabaseHelper(context);
        long id = -1;
        try {
            // Active means the active flag is not 0. Ordering by _id with limit 1 picks the lowest
            // active id.
            Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.LOCATION_TABLE_NAME),
                    new String[]{"_id"}, context.getString(R.string.db_column_servant_active_flag) + " <> 0",
                    null, null, null, "_id", "1");
            if (cursor.moveToFirst())
                id = cursor.getLong(0);
            cursor.close();
        } finally {
            db.close();
        }
        return id;
    }
}
