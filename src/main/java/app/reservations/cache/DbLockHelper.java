/*
 * Opens or closes one transaction on the helper's writable connection, so a caller can group
 * several writes and have them committed together.
 */
package app.reservations.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Brackets a write with an exclusive transaction on the helper's connection: state 0 begins it
 * (waiting until other connections have finished writing), state 1 commits it.
 */
public class DbLockHelper {

    public static void setLockState(Context context, DatabaseHelper db, int state) {
        SQLiteDatabase database = db.getWritableDatabase();
        if (state == 0) {
            database.beginTransaction();
        } else if (database.inTransaction()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }
}
