/*
 * Wraps the app's SQLite file for the cache package. The file is opened lazily: SQLiteOpenHelper
 * calls onCreate only on the first getReadableDatabase or getWritableDatabase when the file is
 * new. The context is kept only to read column and table names from string resources.
 */
package app.reservations.cache;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.hr2g.free.R;

/**
 * Opens the app's SQLite database. Every caller makes and closes its own instance, so several may
 * be open on the same file at once. onCreate makes the record table read through
 * ReservationRepository; the rest of the schema is created and seeded by
 * DatabaseInitializer.createTables, which also sets the version to 1.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "reservations.db";
    /**
     * Raising this would make SQLiteOpenHelper call onUpgrade, which changes nothing, so a new
     * schema would never reach existing installs.
     */
    private static final int DATABASE_VERSION = 1;
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the record table is made here, no settings table: createTables treats an empty
        // settings table as missing and would then fail to create it, leaving every setting
        // unseeded. Times are milliseconds, -1 for none; coordinates -1 when unset.
        Resources resources = context.getResources();
        // Column names come from string resources. Changing a resource renames the column only in
        // databases created afterwards, because onCreate never runs on an existing file.
        db.execSQL("CREATE TABLE " + resources.getString(R.string.db_table_records) + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + resources.getString(R.string.RAction_start_time) + " INTEGER DEFAULT -1, "
                + resources.getString(R.string.RAction_finish_time) + " INTEGER DEFAULT -1, "
                + resources.getString(R.string.RAction_fin_dist) + " TEXT DEFAULT '', "
                + resources.getString(R.string.RReservation_rsvtn_time) + " INTEGER DEFAULT -1, "
                + resources.getString(R.string.RReservation_name) + " TEXT DEFAULT '', "
                + resources.getString(R.string.RReservation_memo) + " TEXT DEFAULT '', "
                + resources.getString(R.string.RReservation_address1) + " TEXT DEFAULT '', "
                + resources.getString(R.string.RReservation_address2) + " TEXT DEFAULT '', "
                + resources.getString(R.string.RReservation_temperature) + " TEXT DEFAULT '', "
                + resources.getString(R.string.RReservation_tagsstr) + " TEXT DEFAULT '', "
                + resources.getString(R.string.RReservation_rides_rs) + " TEXT DEFAULT '', "
                + resources.getString(R.string.P_LATITUDE) + " REAL DEFAULT -1, "
                + resources.getString(R.string.P_LONGITUDE) + " REAL DEFAULT -1, "
                + resources.getString(R.string.data_column_rez_code) + " TEXT DEFAULT '', "
                + resources.getString(R.string.data_column_rez_date) + " INTEGER DEFAULT -1, "
                + resources.getString(R.string.data_column_rez_finished_comment) + " TEXT DEFAULT ''"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
