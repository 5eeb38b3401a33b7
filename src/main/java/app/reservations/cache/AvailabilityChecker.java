/*
 * Checks a proposed time slot against the same servant's other appointments on that date, using a
 * single query plus an interval test on minutes since midnight.
 */
package app.reservations.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

/**
 * Tells whether a time slot overlaps another appointment of the same servant on the same day.
 */
public abstract class AvailabilityChecker {

    /**
     * The slot runs from hour:minute for durationMinutes. The appointment itself (appointmentId)
     * and the scratch row 0 are not counted. Two slots that only touch do not conflict.
     */
    public static boolean isConflicting(Context context, DatabaseHelper database, int year, int month, int day, int hour, int minute, int durationMinutes, long servantId, long appointmentId, ContentValues settings) {
        // -1 means no servant is chosen, and then nothing can conflict.
        if (servantId == -1)
            return false;
        String startHourColumn = context.getString(R.string.db_column_appointment_start_hour);
        String startMinuteColumn = context.getString(R.string.db_column_appointment_start_minutes);
        String endHourColumn = context.getString(R.string.db_column_appointment_end_hour);
        String endMinuteColumn = context.getString(R.string.db_column_appointment_end_minutes);
        String selection = context.getString(R.string.db_column_appointment_year) + " = ? AND "
                + context.getString(R.string.db_column_appointment_month) + " = ? AND "
                + context.getString(R.string.db_column_appointment_day) + " = ? AND "
                + context.getString(R.string.db_column_appointment_servant_id) + " = ? AND _id <> ? AND _id <> 0";
        String[] selectionArgs = new String[]{"" + year, "" + month, "" + day, "" + servantId, "" + appointmentId};
        Cursor cursor = database.getReadableDatabase().query(context.getString(R.string.db_table_appointment),
                new String[]{startHourColumn, startMinuteColumn, endHourColumn, endMinuteColumn}, selection, selectionArgs, null, null, null);

        int start = hour * 60 + minute;
        // end can pass 1440 for a slot that runs past midnight; stored end times are compared as
        // read.
        int end = start + durationMinutes;
        boolean conflict = false;
        if (cursor != null) {
            // The loop stops at the first conflict; the remaining rows are not read.
            while (!conflict && cursor.moveToNext()) {
                int otherStart = cursor.getInt(0) * 60 + cursor.getInt(1);
                int otherEnd = cursor.getInt(2) * 60 + cursor.getInt(3);
                // The intervals are half-open. For example, 10:00 for 30 minutes is 600 to 630,
                // and another appointment 10:30 to 11:00 is 630 to 660, so 630 < 630 fails and
                // they do not conflict. An appointment 10:15 to 10:45 is 615 to 645 and does
                // conflict.
                if (start < otherEnd && otherStart < end)
                    conflict = true;
            }
            cursor.close();
        }
        return conflict;
    }
}
