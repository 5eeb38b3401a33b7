/*
 * Looks up one service row by id and returns its three values in a ContentValues.
 */
package app.reservations.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

/**
 * Reads one service (slot category) row for reservation summaries: its title, its price and its
 * duration in minutes.
 */
public class SummaryBuilder {

    /**
     * Returns the title (String), price (Double) and minutes (Integer) of the service, keyed by
     * their column names, or null if there is no such service.
     */
    public static ContentValues summarize(long serviceId, Context context, DatabaseHelper db) {
        String titleColumn = context.getString(R.string.TABLE_SLOT_CATEGORY_COLUMN_TITLE);
        String priceColumn = context.getString(R.string.TABLE_SLOT_CATEGORY_COLUMN_BALANCE_REQUIRED);
        // The minutes are read from the column named by TABLE_SLOT_CATEGORY_COLUMN_PRIORITY. These
        // same strings become the keys of the result, so callers must read it with the same
        // resource strings.
        String minutesColumn = context.getString(R.string.TABLE_SLOT_CATEGORY_COLUMN_PRIORITY);
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.SLOT_CATEGORY_TABLE_NAME),
                new String[]{titleColumn, priceColumn, minutesColumn}, "_id = ?", new String[]{"" + serviceId},
                null, null, null, "1");
        ContentValues summary = null;
        // When no row matches, summary stays null and null is returned.
        if (cursor.moveToFirst()) {
            summary = new ContentValues();
            summary.put(titleColumn, cursor.getString(0));
            summary.put(priceColumn, cursor.getDouble(1));
            summary.put(minutesColumn, cursor.getInt(2));
        }
        cursor.close();
        return summary;
    }
}
