/*
 * Reads, writes and displays reservation rows in one SQLite table reached through a
 * DatabaseHelper, taking every table and column name from string resources. queryRideValues is the
 * central single-row reader: countFieldsForRide, buildRideExportRows, queryRideCoordinates and
 * showRideDetails all work from the ContentValues it returns, while the list queries fill
 * ReservationRecord objects straight from their own cursors. Export and import mirror each other:
 * buildRideExportRows writes each row as tagged fields numbered 0 to 9, each value passed through
 * StringCodec.encode, and saveRideFromFields matches the same numbered prefixes, decodes the
 * values and inserts a row after fixRideIdentifier has adjusted the time-slot value. Each query
 * closes its cursor before it returns.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;
import gmin.app.reservations.hr2g.free.map.MapCustomersOSMAct;

import java.util.ArrayList;

/**
 * Has no fields, only static methods, so it holds no state between calls and every call reads the
 * database again; callers pass in the Context or Activity that supplies the resource names, and
 * the helper that opens the database.
 */
public abstract class ReservationDataLoader {

    // Methods related to reservations records ------------------------------------------------------

    /** Returns a bit mask of the filled detail fields: 1 caption, 2 phone. */
    public static int countFieldsForRide(long rideId, Context context, DatabaseHelper aDbHelper) {
        // A negative id returns 0 without opening a cursor.
        if (rideId < 0)
            return 0;

        int countOfAddedDetails = 0;
        // queryRideValues returns null when no row has this id, and the next check turns that into
        // 0. Example: caption "VIP" with an empty phone gives 0x01, and both filled give 0x03.
        ContentValues values = queryRideValues(rideId, context, aDbHelper);

        if (values == null || values.size() == 0)
            return 0;

        if (!values.getAsString(context.getResources().getString(R.string.DbColCaption)).isEmpty())       //Caption
            countOfAddedDetails |= 0x01;

        if (!values.getAsString(context.getResources().getString(R.string.DbColPhone)).isEmpty())       //Phone
            countOfAddedDetails |= 0x02;

        return countOfAddedDetails;
    }

    public static boolean deleteAllRides(Activity host, DatabaseHelper aDbHelper) {
        // Deletes every row of the reservations table, since there is no where clause. Any number
        // of rows deleted, none included, is a success; a failure throws.
        String tableName = host.getResources().getString(R.string.DBTableName);
        return (aDbHelper.getWritableDatabase().delete(tableName, null, null) >= 0);
    }

    /**
     * Returns one encoded string per table row, in cursor order, or null rather than an empty list
     * when the query gives no cursor or no rows, so callers must check for null.
     */
    public static ArrayList buildRideExportRows(Context context, DatabaseHelper aDbHelper) {
        ArrayList rows = new ArrayList();
        String tableName = context.getResources().getString(R.string.DBTableName);
        // This value only goes into the header text and is not used as a column name in the query.
        String colsReservationId = context.getResources().getString(R.string.EntxtTableName);
        String [] tableCols = {context.getResources().getString(R.string.DbColReservationId)};
        Long reservationId;
        int colIndex;
        // Only the id column is selected here; the other columns of each row come from a second
        // query per row through queryRideValues.
        Cursor cursor = aDbHelper.getWritableDatabase().query(tableName, tableCols, null, null,
                null, null, null, null);

        String stagOpen = context.getResources().getString(R.string.StagOpen);
        String stagClose = context.getResources().getString(R.string.StagClose);
        String FSeparator = context.getResources().getString(R.string.EntxtRecordFSeparator);
        String RSeparator = context.getResources().getString(R.string.EntxtRecordRSeparator);
        String ERecord = context.getResources().getString(R.string.EntxtRecord);

        String header = "";

        // Header, written only in front of the first record
        header = context.getResources().getString(R.string.EntxtHeader) +
                colsReservationId +
                context.getResources().getString(R.string.EntxtRecordField);

        // The null result for an empty table is set here; the cursor is still closed below.
        if ((cursor == null) || !cursor.moveToFirst()) {
            rows = null;
        }
        else {
            long signedReservationId;
            ReservationRecord record;
            colIndex = cursor.getColumnIndex(context.getResources().getString(R.string.DbColReservationId));

            int rowIndex = 0;
            do {
                signedReservationId = cursor.getLong(colIndex);
                reservationId = new Long(signedReservationId);
                // Each string opens with the header (filled only on the first pass), then ERecord,
                // the id and FSeparator, followed by the ten tagged fields.
                String entxtReservation = header +
                        ERecord +    reservationId +    FSeparator;
                // A second query runs for each row. If that row has vanished in between, values is
                // null and the getValues calls below would have no map to read.
                ContentValues values = queryRideValues(reservationId, context, aDbHelper);
                record = new ReservationRecord(reservationId, values);

                    // Each field is stagOpen, its index, FSeparator, the encoded value, stagClose,
                    // the index again and FSeparator. The "" + value concatenation turns a null
                    // column into the text "null" before encoding; the numbering 0 to 9 is the
                    // same one saveRideFromFields matches on.
                    entxtReservation += stagOpen +     "0" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsLong(context.getResources().getString(R.string.DbColAddressId)))    + stagClose +
                            "0"    +    FSeparator;

                    entxtReservation += stagOpen +     "1" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsInteger(context.getResources().getString(R.string.DbColTimeSlot)))    + stagClose +
                            "1"    +    FSeparator;

                    entxtReservation += stagOpen +     "2" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsString(context.getResources().getString(R.string.DbColFirstName)))    + stagClose +
                            "2"    +    FSeparator;

                    entxtReservation += stagOpen +     "3" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsString(context.getResources().getString(R.string.DbColLastName)))    + stagClose +
                            "3"    +    FSeparator;

                    entxtReservation += stagOpen +     "4" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsString(context.getResources().getString(R.string.DbColCaption)))    + stagClose +
                            "4"    +    FSeparator;

                    entxtReservation += stagOpen +     "5" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsString(context.getResources().getString(R.string.DbColPhone)))    + stagClose +
                            "5"    +    FSeparator;

                    entxtReservation += stagOpen +     "6" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsString(context.getResources().getString(R.string.DbColCustomerDetails)))    + stagClose +
                            "6"    +    FSeparator;

                    entxtReservation += stagOpen +     "7" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsString(context.getResources().getString(R.string.DbColIncome)))    + stagClose +
                            "7"    +    FSeparator;

                    entxtReservation += stagOpen +     "8" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsDouble(context.getResources().getString(R.string.DbColAddressLatitude)))    + stagClose +
                            "8"    +    FSeparator;

                    // The last field, index 9, is followed by RSeparator, which closes the record
                    // string.
                    entxtReservation += stagOpen +     "9" +    FSeparator +
                            StringCodec.encode("" + record.getValues().getAsDouble(context.getResources().getString(R.string.DbColAddressLongitude)))    + stagClose +
                            "9"    +    FSeparator + RSeparator;

                // Strings are added in cursor order, so rowIndex always equals the list size and
                // the add never throws.
                rows.add(rowIndex, entxtReservation);
                rowIndex++;
                // Clearing the header here leaves it only on the first string of the list.
                header = "";
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return rows;
    }


    /** Returns the time slots of the records whose time slot is greater than 0. */
    public static int[] queryRideIndexes(Activity host, DatabaseHelper aDbHelper) {
        ArrayList records = new ArrayList();
        String tableName = host.getResources().getString(R.string.DBTableName);
        String [] tableCols = {host.getResources().getString(R.string.DbColReservationId),
                host.getResources().getString(R.string.DbColTimeSlot)};
        String timeSlotCol = host.getResources().getString(R.string.DbColTimeSlot);
        // The bound argument "0" gives the condition time slot > 0, so rows with 0 or a negative
        // slot are left out.
        String cond = timeSlotCol + " > ?";
        String [] condArgs = {"0"};
        Long reservationId;
        int colIndex;
        Cursor cursor = aDbHelper.getWritableDatabase().query(tableName, tableCols, cond, condArgs,
                null, null, null, null);

        int n = 0;
        // A zero-length array is returned when the cursor is null or empty, so callers get no null
        // here.
        int [] ids = new int[n];

        if ((cursor != null) && cursor.moveToFirst()) {
            int count = cursor.getCount();
            // The array is sized from getCount, so its length equals the number of matching rows.
            ids = new int[count];
            long id;
            colIndex = cursor.getColumnIndex(host.getResources().getString(R.string.DbColReservationId));

            do {
                id =  cursor.getLong(colIndex);
                reservationId = new Long(id);
                int rideIndex = cursor.getInt(cursor.getColumnIndex(host.getResources().getString(R.string.DbColTimeSlot)));

                // The time-slot value is stored, not the reservation id read above.
                ids[n] = rideIndex;
            } while ((++n <= count) && cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return ids;
    }

    /**
     * Returns all ten data columns of the row with this id under keys equal to the column names,
     * or null when no row matches; the other methods look values up with those same resource
     * names.
     */
    public static ContentValues queryRideValues(long reservationId, Context context, DatabaseHelper aDbHelper) {
        ContentValues values = new ContentValues();
        String tableName = context.getResources().getString(R.string.DBTableName);
        // Every column is selected so that all of the getColumnIndex lookups below find their
        // column.
        String [] tableCols = {"*"};
        String cond = context.getResources().getString(R.string.DbColReservationId)    + " = ?";
        String [] condArgs = {"" + reservationId};

        Cursor c = aDbHelper.getWritableDatabase().query(tableName, tableCols, cond, condArgs,
                null, null, null, null);

        // Only the first matching row is read; any further rows with the same id are ignored.
        if ((c != null) && c.moveToFirst()) {
            values.put(context.getResources().getString(R.string.DbColAddressId),
                    (long)c.getLong(c.getColumnIndex(context.getResources().getString(R.string.DbColAddressId))));

            values.put(context.getResources().getString(R.string.DbColTimeSlot),
                    (int)c.getInt(c.getColumnIndex(context.getResources().getString(R.string.DbColTimeSlot))));

            values.put(context.getResources().getString(R.string.DbColFirstName),
                    (String)c.getString(c.getColumnIndex(context.getResources().getString(R.string.DbColFirstName))));

            values.put(context.getResources().getString(R.string.DbColLastName),
                    (String)c.getString(c.getColumnIndex(context.getResources().getString(R.string.DbColLastName))));

            values.put(context.getResources().getString(R.string.DbColCaption),
                    (String)c.getString(c.getColumnIndex(context.getResources().getString(R.string.DbColCaption))));

            values.put(context.getResources().getString(R.string.DbColPhone),
                    (String)c.getString(c.getColumnIndex(context.getResources().getString(R.string.DbColPhone))));

            values.put(context.getResources().getString(R.string.DbColCustomerDetails),
                    (String)c.getString(c.getColumnIndex(context.getResources().getString(R.string.DbColCustomerDetails))));

            values.put(context.getResources().getString(R.string.DbColIncome),
                    (String)c.getString(c.getColumnIndex(context.getResources().getString(R.string.DbColIncome))));

            values.put(context.getResources().getString(R.string.DbColAddressLatitude),
                    (double)c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.DbColAddressLatitude))));

            values.put(context.getResources().getString(R.string.DbColAddressLongitude),
                    (double)c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.DbColAddressLongitude))));
        }
        else {
            // Null, not an empty map, tells callers that the id has no row, and
            // countFieldsForRide, queryRideCoordinates, buildRideSummaryText and showRideDetails
            // all test for it.
            values = null;
        }

        if (c != null)
            c.close();

        return values;
    }

    /**
     * Returns only the address id and the first and last names of one row, or null when the id has
     * no row; buildRideSummaryText is its caller.
     */
    public static ContentValues queryRideSummaryValues(long reservationId, Context context, DatabaseHelper aDbHelper) {
        ContentValues values = new ContentValues();
        String tableName = context.getResources().getString(R.string.DBTableName);

        // The value held here is the address-id column name, and it is the first column of the
        // selection below.
        String colReservationId = context.getResources().getString(R.string.DbColAddressId);
        String colFirstname = context.getResources().getString(R.string.DbColFirstName);
        String colLastName = context.getResources().getString(R.string.DbColLastName);

        String [] tableCols = {colReservationId, colFirstname, colLastName};
        String cond = context.getResources().getString(R.string.DbColReservationId)    + " = ?";
        String [] condArgs = {"" + reservationId};
        Cursor cursor = aDbHelper.getWritableDatabase().query(tableName, tableCols, cond,
                condArgs, null, null, null, null);

        if ((cursor != null) && cursor.moveToFirst()) {
            values.put(context.getResources().getString(R.string.DbColAddressId),
                    (long)cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.DbColAddressId))));

            values.put(context.getResources().getString(R.string.DbColFirstName),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.DbColFirstName))));

            values.put(context.getResources().getString(R.string.DbColLastName),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.DbColLastName))));
        }
        else {
            values = null;
        }

        if (cursor != null)
            cursor.close();

        return values;
    }

    /**
     * Unlike queryRidesSortedByName, this returns an empty list rather than null when the table
     * has no rows. Rows come in the database's default order.
     */
    public static ArrayList queryAllRideRecords(Activity host, DatabaseHelper aDbHelper) {
        ArrayList records = new ArrayList();
        String tableName = host.getResources().getString(R.string.DBTableName);
        String [] tableCols = {host.getResources().getString(R.string.DbColReservationId),
                host.getResources().getString(R.string.DbColAddressId), host.getResources().getString(R.string.DbColAddressLatitude),
                host.getResources().getString(R.string.DbColAddressLongitude)
        };
        Long reservationId;
        int colIndex;
        Cursor cursor = aDbHelper.getWritableDatabase().query(tableName, tableCols, null, null,
                null, null, null, null);

        if ((cursor != null) && cursor.moveToFirst()) {
            long signedReservationId;
            int rowIndex = 0;
            // The id column index is looked up once before the loop, while the other indexes are
            // looked up again on every row.
            colIndex = cursor.getColumnIndex(host.getResources().getString(R.string.DbColReservationId));

            do {
                signedReservationId =  cursor.getLong(colIndex);
                reservationId = new Long(signedReservationId);
                ContentValues values = new ContentValues();

                values.put(host.getResources().getString(R.string.DbColAddressId),
                    (long)cursor.getLong(cursor.getColumnIndex(host.getResources()
                        .getString(R.string.DbColAddressId))));

                values.put(host.getResources().getString(R.string.DbColAddressLatitude),
                    (double)cursor.getDouble(cursor.getColumnIndex(host.getResources()
                        .getString(R.string.DbColAddressLatitude))));

                values.put(host.getResources().getString(R.string.DbColAddressLongitude),
                    (double)cursor.getDouble(cursor.getColumnIndex(host.getResources()
                        .getString(R.string.DbColAddressLongitude))));

                // Each record carries the reservation id plus only the address id and the two
                // coordinates.
                ReservationRecord record = new ReservationRecord(reservationId, values);
                records.add(rowIndex, record);
                rowIndex++;
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return records;
    }

    /**
     * The result uses the keys "lat" and "lng", not the column names. It is null when no row has
     * that id, as with queryRideValues.
     */
    public static ContentValues queryRideCoordinates(long reservationId, Context context, DatabaseHelper aDbHelper) {
        ContentValues values = new ContentValues();
        // Reads the full row even though only the two coordinates are used.
        ContentValues rideValues = queryRideValues(reservationId, context, aDbHelper);
        if (rideValues == null)
            return null;

        // getAsDouble returns the stored Double under the new key "lat"; "lng" follows the same
        // way.
        values.put("lat", rideValues.getAsDouble(context
                .getResources().getString(R.string.DbColAddressLatitude)));

        values.put("lng", rideValues.getAsDouble(context
                .getResources().getString(R.string.DbColAddressLongitude)));

        return values;
    }

    public static ArrayList queryRidesSortedByName(int sortingOption, Activity host, DatabaseHelper aDbHelper) {
        ArrayList records = new ArrayList();
        String tableName = host.getResources().getString(R.string.DBTableName);
        String [] tableCols = {"*"};
        Long reservationId;
        int colIndex;

        String SPACE = " ";

        // In SQL the COLLATE NOCASE clause binds only to the last-name term. First names therefore
        // sort with the column's default collation, and ties among them are broken by last name
        // without regard to case.
        String orderBy = host.getResources().getString(R.string.DbColFirstName) +
                "," + host.getResources().getString(R.string.DbColLastName) +
                SPACE + "COLLATE NOCASE";

        Cursor cursor = aDbHelper.getWritableDatabase().query(tableName, tableCols, null, null,
                null, null, orderBy, null);

        // No cursor or no rows gives null, not an empty list.
        if ((cursor == null) || !cursor.moveToFirst()) {
            records = null;
        }
        else {
            long signedReservationId;
            int rowIndex = 0;
            colIndex = cursor.getColumnIndex(host.getResources().getString(R.string.DbColReservationId));

            do {
                signedReservationId =  cursor.getLong(colIndex);
                reservationId = new Long(signedReservationId);
            // The map gets the same ten keys and value types as queryRideValues, read from the
            // current cursor row instead of a separate query.
            ContentValues values = new ContentValues();

            values.put(host.getResources().getString(R.string.DbColAddressId),
                    (long)cursor.getLong(cursor.getColumnIndex(host.getResources().getString(R.string.DbColAddressId))));

            values.put(host.getResources().getString(R.string.DbColTimeSlot),
                    (int)cursor.getInt(cursor.getColumnIndex(host.getResources().getString(R.string.DbColTimeSlot))));

            values.put(host.getResources().getString(R.string.DbColFirstName),
                    cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColFirstName))));

            values.put(host.getResources().getString(R.string.DbColLastName),
                    cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColLastName))));

            values.put(host.getResources().getString(R.string.DbColCaption),
                    cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColCaption))));

            values.put(host.getResources().getString(R.string.DbColPhone),
                    cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColPhone))));

            values.put(host.getResources().getString(R.string.DbColCustomerDetails),
                    cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColCustomerDetails))));

            values.put(host.getResources().getString(R.string.DbColIncome),
                    cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColIncome))));

            values.put(host.getResources().getString(R.string.DbColAddressLatitude),
                (double)cursor.getDouble(cursor.getColumnIndex(host.getResources()
                    .getString(R.string.DbColAddressLatitude))));

            values.put(host.getResources().getString(R.string.DbColAddressLongitude),
                    (double)cursor.getDouble(cursor.getColumnIndex(host.getResources()
                        .getString(R.string.DbColAddressLongitude))));

            ReservationRecord record = new ReservationRecord(reservationId, values);
            records.add(rowIndex, record);
            rowIndex++;
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return records;
    }

    // Text generation from records ---------------------------------------------------------------

    /** Returns the customer name of a record; form 0: first name, 1: last name, 2: first and last name. */
    public static String buildRideSummaryText(Context context, DatabaseHelper aDbHelper, long reservationId, int form) {
        // A missing row makes the result an empty string for every form.
        ContentValues rideValues = queryRideSummaryValues(reservationId, context, aDbHelper);
        if (rideValues == null)
            return "";

        String text = "";

        // Every form except 1 starts from the first name. Example with "Ann" and "Lee": form 0
        // gives "Ann", form 1 gives "Lee", form 2 gives "Ann Lee", and a form such as 3 gives
        // "AnnLee" because only form 2 adds the space.
        if ((form != 1))
            text = rideValues.getAsString(context.getResources().getString(R.string.DbColFirstName));

        if (form == 0) //return only firstname
            return text;

        // The space is added only when there is a first name, so form 2 with an empty first name
        // gives "Lee" and not " Lee".
        if ((form == 2) && !text.isEmpty())
            text += " ";

        return text += rideValues.getAsString(context.getResources().getString(R.string.DbColLastName));
    }

    /**
     * Joins the full names of the listed ids with newlines and returns "" for a null or empty id
     * string.
     */
    public static String buildRideSummaryList(Context context, DatabaseHelper aDbHelper, String tripIds) {
        if (tripIds == null || tripIds.isEmpty())
            return "";

        // The elements are cast to Long below, so the parsed list must hold Long values.
        ArrayList tripIdlist = ReservationDb.parseIdList(tripIds);
        String tripsInTimeSlot = "";
        Long id;

        for (int t = 0; t < tripIdlist.size(); t++) {
            id = (Long)tripIdlist.get(t);

            String tripText = buildRideSummaryText(context, aDbHelper, id, 2 /* first and last name */);

            // Ids with no row give "" and are skipped, and the newline is added only between
            // names. Example: ids for Ann Lee, a deleted row and Bob Ray give "Ann Lee\nBob Ray".
            if ((tripText != null) && !tripText.isEmpty()) {
                if (!tripsInTimeSlot.isEmpty())
                    tripsInTimeSlot += "\n";

                tripsInTimeSlot += tripText;
            }
        }

        return tripsInTimeSlot;
    }

    /** Returns the records ordered by customer names with some of the ride details. */
    public static ArrayList queryRideSummaryRecords(Activity host, DatabaseHelper aDbHelper) {
        ArrayList records = new ArrayList();
        String tableName = host.getResources().getString(R.string.DBTableName);
        String colReservationId = host.getResources().getString(R.string.DbColReservationId);
        String colFirstname = host.getResources().getString(R.string.DbColFirstName);
        String colLastName = host.getResources().getString(R.string.DbColLastName);

        // Six columns are selected, and each record is filled from five of them plus the id.
        String [] tableCols = {colReservationId, host.getResources().getString(R.string.DbColAddressId),
                colFirstname, colLastName,
                host.getResources().getString(R.string.DbColCaption), host.getResources().getString(R.string.DbColPhone)};

        Long reservationId;
        int colIndex;
        String SPACE = " ";

        // The ordering is the same as in queryRidesSortedByName, with COLLATE NOCASE applying only
        // to the last-name term.
        String orderBy = host.getResources().getString(R.string.DbColFirstName) +
                "," + host.getResources().getString(R.string.DbColLastName) +
                SPACE + "COLLATE NOCASE";

        Cursor cursor = aDbHelper.getWritableDatabase().query(tableName, tableCols, null, null,
                null, null, orderBy, null);

        // An empty result gives null here, as in queryRidesSortedByName.
        if ((cursor == null) || !cursor.moveToFirst()) {
            records = null;
        }
        else {
            long signedReservationId;
            int rowIndex = 0;
            colIndex = cursor.getColumnIndex(host.getResources().getString(R.string.DbColReservationId));

            do {
                signedReservationId =  cursor.getLong(colIndex);
                reservationId = new Long(signedReservationId);
                ContentValues values = new ContentValues();

                values.put(host.getResources().getString(R.string.DbColFirstName),
                        cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColFirstName))));

                values.put(host.getResources().getString(R.string.DbColLastName),
                        cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColLastName))));

                values.put(host.getResources().getString(R.string.DbColAddressId),
                    (long)cursor.getLong(cursor.getColumnIndex(host.getResources()
                        .getString(R.string.DbColAddressId))));

                values.put(host.getResources().getString(R.string.DbColCaption),
                        cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColCaption))));

                values.put(host.getResources().getString(R.string.DbColPhone),
                        cursor.getString(cursor.getColumnIndex(host.getResources().getString(R.string.DbColPhone))));

                // Each record holds the id, the two names, the address id, the caption and the
                // phone, in name order.
                ReservationRecord record = new ReservationRecord(reservationId, values);
                records.add(rowIndex, record);
                rowIndex++;
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return records;
    }

    // Event handlers -----------------------------------------------------------------------------

    public static void showRideDetailsDialog(Activity host) {
        // The banner is shown for every host; the next check adds the main frame only for one
        // activity type.
        new ActivityBanner().show(host);

        // Only a CsAppMl21Activity host gets its mainFrame view set visible; with any other host,
        // only the banner is shown.
        if (host instanceof CsAppMl21Activity) {
            View mainFrame = host.findViewById(R.id.mainFrame);
            mainFrame.setVisibility(View.VISIBLE);
        }
    }

    /** Returns the id of the new reservation. */
    public static long insertRide(ContentValues rideValues, Activity host, DatabaseHelper aDbHelper) {
        String tableName = host.getResources().getString(R.string.DBTableName);
        // insertOrThrow raises an SQLException when the insert fails, instead of returning -1 as
        // insert does, so a returned id always belongs to a new row.
        return aDbHelper.getWritableDatabase().insertOrThrow(tableName, null, rideValues);
    }

    public static void saveRideFromFields(Activity host, DatabaseHelper aDbHelper, long reservationId, String [] reservedFields, boolean absoluteTimeSlot) {
        ContentValues values = new ContentValues();
        Resources res = host.getResources();

        String stagOpen = res.getString(R.string.StagOpen);
        String FSeparator = res.getString(R.string.EntxtRecordFSeparator);

        try {
            // The reservation id is put first, so the inserted row carries the id given by the
            // caller.
            values.put(res.getString(R.string.DbColReservationId), Long.valueOf(reservationId));

            // A field is matched by the prefix stagOpen, its index and FSeparator, the same one
            // buildRideExportRows writes. Fields with no matching prefix are skipped, and a
            // repeated index overwrites the earlier value.
            for (String field : reservedFields) {
                // The value is everything after the first '>' in the field, passed through
                // StringCodec.decode before it is stored.
                if (field.startsWith(stagOpen +     "0" +    FSeparator) ) {
                    // The Long, Integer and Double constructors parse the decoded text, so a
                    // non-numeric value throws NumberFormatException, which the catch below
                    // handles.
                    values.put(res.getString(R.string.DbColAddressId),
                            new Long(StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length()) )));
                }
                else if (field.startsWith(stagOpen +     "1" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColTimeSlot),
                            new Integer(StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length()) )));
                }
                else if (field.startsWith(stagOpen +     "2" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColFirstName),
                            StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length())));
                }
                else if (field.startsWith(stagOpen +     "3" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColLastName),
                            StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length())));
                }
                else if (field.startsWith(stagOpen +     "4" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColCaption),
                            StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length())));
                }
                else if (field.startsWith(stagOpen +     "5" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColPhone),
                            StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length())));
                }
                else if (field.startsWith(stagOpen +     "6" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColCustomerDetails),
                            StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length())));
                }
                else if (field.startsWith(stagOpen +     "7" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColIncome),
                            StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length())));
                }
                else if (field.startsWith(stagOpen +     "8" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColAddressLatitude),
                            new Double(StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length()) )));
                }
                else if (field.startsWith(stagOpen +     "9" +    FSeparator) ) {
                    values.put(res.getString(R.string.DbColAddressLongitude),
                            new Double(StringCodec.decode
                                    (field.substring((field.indexOf(">")+1), field.length()) )));
                }
            } //for each serialized field
        } catch (Exception e) {
            // Any exception while building the map drops the whole record, so nothing is inserted
            // and no partial row is written.
            values = null;
        }

        if (values != null) {
            // fixRideIdentifier may rewrite the time-slot value, so it must run before the insert.
            fixRideIdentifier(host, values);

            //Add a reservation record to the database
            insertRide(values, host, aDbHelper);
        }
    }

    /** Replaces a positive contact link of the record when it differs from the one resolved for its customer. */
    private static void fixRideIdentifier(Activity host, ContentValues rideValues) {
        Resources res = host.getResources();
        // Only a record with a contact link above 0 is checked. For 0 or below, the stored link
        // is kept unchanged.
        if (rideValues.getAsInteger(res.getString(R.string.DbColTimeSlot)) > 0) {
            int initialContactId = rideValues.getAsInteger(res.getString(R.string.DbColTimeSlot));
            // The lookup uses the first name, last name and caption. Example: stored 12 with a
            // lookup of 15 stores 15; a lookup of -1 stores whatever addContact returns; a lookup
            // of 12 leaves the map unchanged.
            int contactId = SlotResolver.findContact
                    (rideValues.getAsString(res.getString(R.string.DbColFirstName)),
                            rideValues.getAsString(res.getString(R.string.DbColLastName)),
                            rideValues.getAsString(res.getString(R.string.DbColCaption)),
                            host);

            // -1 from findContact means no phone-book entry was found for this customer, so a new
            // one is added. The record then takes whatever id the resolver returned or created.
            if (initialContactId != contactId) {
                if (contactId != -1) {
                    rideValues.remove(res.getString(R.string.DbColTimeSlot));
                    rideValues.put(res.getString(R.string.DbColTimeSlot), contactId);
                }
                else {
                    // The new entry also receives the phone and customer details, which the lookup
                    // above does not use.
                    contactId = SlotResolver.addContact
                            (host,
                                    rideValues.getAsString(res.getString(R.string.DbColFirstName)),
                                    rideValues.getAsString(res.getString(R.string.DbColLastName)),
                                    rideValues.getAsString(res.getString(R.string.DbColCaption)),
                                    rideValues.getAsString(res.getString(R.string.DbColPhone)),
                                    rideValues.getAsString(res.getString(R.string.DbColCustomerDetails)));

                    rideValues.put(res.getString(R.string.DbColTimeSlot), new Integer(contactId));
                }
            } //initialContactId != contactId
        }
    }

    /**
     * Fills the detail views of the host from one reservation and, if its address row loads, sets
     * the color, the click handlers and the size of the customer frame and then shows it with an
     * animation.
     */
    public static void showRideDetails(final long reservationId, final Activity host, DatabaseHelper aDbHelper) {
        ((TextView)host.findViewById(R.id.txtRideDate)).setText("");
        ((TextView)host.findViewById(R.id.txtRideAddress)).setText("");
        ((TextView)host.findViewById(R.id.txtCustomerName)).setText("");
        ((TextView)host.findViewById(R.id.txtCustomerCaption)).setText("");
        ((TextView)host.findViewById(R.id.txtCustomerPhone)).setText("");
        ((TextView)host.findViewById(R.id.txtCustomerDetails)).setText("");
        ((TextView)host.findViewById(R.id.txtCustomerIncome)).setText("");

        // The text fields were cleared first, so when the id has no row nothing from a reservation
        // shown earlier stays on screen.
        ContentValues reservationDetails = queryRideValues(reservationId, host, aDbHelper);
        if (reservationDetails == null)
            return;

        ((TextView)host.findViewById(R.id.txtCustomerName)).setText
                (buildRideSummaryText(host, aDbHelper, reservationId, 2));
        ((TextView)host.findViewById(R.id.txtCustomerName)).setVisibility(View.VISIBLE);

        // An empty caption hides its view; otherwise the text is set and the view shown again,
        // undoing a GONE from an earlier call.
        if (reservationDetails.getAsString(host.getResources().getString(R.string.DbColCaption)).isEmpty())
            ((TextView)host.findViewById(R.id.txtCustomerCaption)).setVisibility(View.GONE);
        else {
            ((TextView) host.findViewById(R.id.txtCustomerCaption)).setText
                    (reservationDetails.getAsString(host.getResources().getString(R.string.DbColCaption)));
            ((TextView) host.findViewById(R.id.txtCustomerCaption)).setVisibility(View.VISIBLE);
        }

        // The phone view is made visible first, so a GONE left by an earlier reservation is reset
        // before the emptiness check.
        host.findViewById(R.id.txtCustomerPhone).setVisibility(View.VISIBLE);
        if (reservationDetails.getAsString(host.getResources().getString(R.string.DbColPhone)).isEmpty())
            ((TextView) host.findViewById(R.id.txtCustomerPhone)).setVisibility(View.GONE);
        else
            ((TextView)host.findViewById(R.id.txtCustomerPhone)).setText
                    (reservationDetails.getAsString(host.getResources().getString(R.string.DbColPhone)));

        // Details get the same reset. In the else branch below, newlines are replaced by two
        // spaces, so the text shows with no line breaks.
        host.findViewById(R.id.txtCustomerDetails).setVisibility(View.VISIBLE);
        if (reservationDetails.getAsString(host.getResources().getString(R.string.DbColCustomerDetails)).isEmpty())
            ((TextView) host.findViewById(R.id.txtCustomerDetails)).setVisibility(View.GONE);
        else
            ((TextView)host.findViewById(R.id.txtCustomerDetails)).setText
                    (reservationDetails.getAsString(host.getResources().getString(R.string.DbColCustomerDetails))
                            .replace("\n", "  "));

        ((TextView)host.findViewById(R.id.txtCustomerIncome)).setText
                (reservationDetails.getAsString(host.getResources().getString(R.string.DbColIncome)));

        // The address row is loaded by the stored address id. A null result returns before the
        // color, the click handlers and the frame are set, so the customer frame is not shown.
        ContentValues addressDetails = DefaultValues.loadValues
                (reservationDetails.getAsLong(host.getResources().getString(R.string.DbColAddressId)), host, aDbHelper);

        if (addressDetails == null)
            return;

        // The address color value is mapped to a background resource id, which is then set on the
        // colorAddress view.
        int addressFieldsColor = DefaultValues.getBackgroundRes
                (host, addressDetails.getAsInteger(host.getResources().getString(R.string.DbColAddressColor)));

        (((LinearLayout)host.findViewById(R.id.colorAddress))).setBackgroundResource
                (addressFieldsColor);

        ((LinearLayout)host.findViewById(R.id.colorAddress)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click on the color area reuses showRideDetailsDialog, so it shows the same
                // banner.
                showRideDetailsDialog(host);
            }
        });

        host.findViewById(R.id.btnEditCustomer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MapCustomersOSMAct)host).showCustomerMenu(reservationId,
                        host.findViewById(R.id.btnEditCustomer));
            }
        });

        LinearLayout customerLayout = (LinearLayout) host.findViewById(R.id.customerFrame);
        ViewGroup.LayoutParams params = customerLayout.getLayoutParams();

        int screenWidth;
        int screenHeight;
        screenWidth = host.getResources().getDisplayMetrics().widthPixels;
        screenHeight = host.getResources().getDisplayMetrics().heightPixels;
        // The frame height always comes from the infoBoxAddrHeight dimension, whatever the display
        // size read above.
        int frameHeight = host.getResources().getDimensionPixelSize(R.dimen.infoBoxAddrHeight);

        // The params object is changed and then set back, so the view takes the new height on its
        // next layout.
        params.height = frameHeight;
        customerLayout.setLayoutParams(params);
        ((LinearLayout)host.findViewById(R.id.customerFrame)).invalidate();

        // The frame is made visible before the scale-and-fade animation starts on larger_bubble.
        host.findViewById(R.id.customerFrame).setVisibility(View.VISIBLE);
        ((LinearLayout)host.findViewById(R.id.larger_bubble)).startAnimation
                (AnimationUtils.loadAnimation(host, R.anim.anim_scale_and_fade_t));

    }

    public static void clearRideDetails(Activity host, DatabaseHelper aDbHelper) {
    }
}
