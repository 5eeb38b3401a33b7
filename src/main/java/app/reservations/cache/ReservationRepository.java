/*
 * Static helpers over the record table, each using the caller's DatabaseHelper: list ids, load one
 * row whole, write chosen columns, and insert or update a record from an appointment's column
 * values. saveAppointment turns the appointment's date and hour fields into epoch milliseconds in
 * the device time zone and stores the same start instant in three columns. timeOf reads those time
 * columns back and gives -1 where a value is missing.
 */
package app.reservations.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;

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
                // cursorRowToContentValues stores blobs as byte arrays and every other column as a
                // String, so numbers come back as text; getAsLong in timeOf parses them.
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
        // Columns absent from values keep what they hold. If no row has the id, nothing changes.
        db.getWritableDatabase().update(context.getString(R.string.db_table_records), values,
                "_id = ?", new String[]{"" + id});
    }

    /**
     * Writes the record of a saved appointment under the appointment's id, from the appointment's
     * columns: title, notes, customer ids, location text and position, its start as reservation
     * and start time, its end as finish time. An existing record is updated, so its closing
     * comment stays.
     */
    public static void saveAppointment(long appointmentId, ContentValues appointment, Context context, DatabaseHelper db) {
        // Calendar.getInstance starts at the current time in the default time zone. set() replaces
        // the date, hour, minute and second but not the milliseconds, which is why the next line
        // clears them.
        Calendar time = Calendar.getInstance();
        // The month goes straight to Calendar, so the stored month must be 0-based like
        // DayCellView's; for example, month 2, day 5, hour 9, minute 30 means 5 March at 09:30.
        time.set(appointment.getAsInteger(context.getString(R.string.db_column_appointment_year)),
                appointment.getAsInteger(context.getString(R.string.db_column_appointment_month)),
                appointment.getAsInteger(context.getString(R.string.db_column_appointment_day)),
                appointment.getAsInteger(context.getString(R.string.db_column_appointment_start_hour)),
                appointment.getAsInteger(context.getString(R.string.db_column_appointment_start_minutes)), 0);
        time.set(Calendar.MILLISECOND, 0);
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.RReservation_rsvtn_time), time.getTimeInMillis());
        values.put(context.getString(R.string.RAction_start_time), time.getTimeInMillis());
        values.put(context.getString(R.string.data_column_rez_date), time.getTimeInMillis());
        // Only hour and minute change, so the finish falls on the start's day; an end of 01:00
        // after a 23:00 start gives a finish earlier than the start.
        time.set(Calendar.HOUR_OF_DAY, appointment.getAsInteger(context.getString(R.string.db_column_appointment_end_hour)));
        time.set(Calendar.MINUTE, appointment.getAsInteger(context.getString(R.string.db_column_appointment_end_minutes)));
        values.put(context.getString(R.string.RAction_finish_time), time.getTimeInMillis());
        values.put(context.getString(R.string.RReservation_name), appointment.getAsString(context.getString(R.string.db_column_appointment_title)));
        values.put(context.getString(R.string.RReservation_memo), appointment.getAsString(context.getString(R.string.db_column_appointment_notes)));
        // The customer ids are copied as the appointment's stored string, without parsing.
        values.put(context.getString(R.string.RReservation_rides_rs), appointment.getAsString(context.getString(R.string.db_column_appointment_customer_ids)));
        values.put(context.getString(R.string.RReservation_address1), appointment.getAsString(context.getString(R.string.db_column_appointment_location_text)));
        values.put(context.getString(R.string.P_LATITUDE), appointment.getAsDouble(context.getString(R.string.db_column_appointment_geoloc_lat)));
        values.put(context.getString(R.string.P_LONGITUDE), appointment.getAsDouble(context.getString(R.string.db_column_appointment_geoloc_lng)));
        String table = context.getString(R.string.db_table_records);
        // update returns the number of changed rows. When it returns 0, no record has this id yet,
        // so one is inserted under the appointment's id, which keeps the two tables' ids aligned.
        if (db.getWritableDatabase().update(table, values, "_id = ?", new String[]{"" + appointmentId}) == 0) {
            // _id is added only for the insert, after the update has run without it.
            values.put("_id", appointmentId);
            db.getWritableDatabase().insert(table, null, values);
        }
    }

    /**
     * A time column of a loaded record, -1 when it holds none.
     */
    public static long timeOf(ContentValues values, String column) {
        Long time = values.getAsLong(column);
        // A missing key and a stored null both give -1.
        return time == null ? -1L : time;
    }
}
