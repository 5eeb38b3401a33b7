/*
 * An immutable pair of a row id and its ContentValues, as DefaultValues builds for each servant
 * row. The values object is stored by reference.
 */
package app.reservations.cache;

import android.content.ContentValues;

/**
 * One database row: its _id and the column values read with it.
 */
public class ReservationRecord {
    private final long id;
    private final ContentValues values;

    public ReservationRecord(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
