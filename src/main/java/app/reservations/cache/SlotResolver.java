/*
 * Finds, creates, rewrites and removes device phone-book entries through the contacts provider,
 * addressing each entry by its raw contact id. findContact matches exact given and family names
 * and, optionally, an exact phone number. addContact and updateContact queue provider operations
 * and share addData to build the name, phone, e-mail and address rows in one batch. Failures are
 * swallowed: lookups and creation return -1, while updates and deletes leave the phone book
 * unchanged.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Links customers to device phone-book entries. A linked entry is known by its raw contact id,
 * which the customer row keeps; -1 means none.
 */
public class SlotResolver {

    /**
     * Returns the raw contact id of the phone-book entry with this given and family name (and,
     * when a phone is given, this phone number), or -1 if there is none.
     */
    public static int findContact(String firstName, String lastName, String phone, Activity activity) {
        // Stays -1 until a candidate passes the phone test, which also ends the loop below.
        int found = -1;
        try {
            // Searches name data rows ordered by raw contact id, so among several entries with
            // equal names the lowest id is checked first. A null name is compared as an empty
            // string.
            Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                    ContactsContract.Data.MIMETYPE + " = ? AND "
                            + ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " = ? AND "
                            + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                            firstName == null ? "" : firstName, lastName == null ? "" : lastName},
                    ContactsContract.Data.RAW_CONTACT_ID);
            if (cursor == null)
                return -1;
            while (found == -1 && cursor.moveToNext()) {
                int rawContactId = cursor.getInt(0);
                // With no usable phone, the first name match wins; otherwise the trimmed phone
                // must equal a stored number exactly, so "0123 456" does not match "0123456".
                if (phone == null || phone.trim().isEmpty() || hasPhone(activity, rawContactId, phone.trim()))
                    found = rawContactId;
            }
            cursor.close();
        } catch (SecurityException e) {
            return -1;
        }
        return found;
    }

    /**
     * True if the raw contact has at least one phone data row whose number equals phone character
     * for character.
     */
    private static boolean hasPhone(Activity activity, int rawContactId, String phone) {
        Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND "
                        + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                new String[]{"" + rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone},
                null);
        if (cursor == null)
            return false;
        boolean has = cursor.getCount() > 0;
        cursor.close();
        return has;
    }

    /** Adds the name, phone, e-mail and address rows of a raw contact to the batch. */
    private static void addData(ArrayList<ContentProviderOperation> ops, int rawContactId, String firstName,
                                String lastName, String phone, String email, String address) {
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
        // Fixed slots for name, phone, e-mail and address. The name row is always added, even when
        // the names are null; a slot whose value is null or blank stays null and is skipped below.
        ContentValues[] rows = {name, null, null, null};
        if (phone != null && !phone.trim().isEmpty()) {
            rows[1] = new ContentValues();
            rows[1].put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            rows[1].put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.trim());
            rows[1].put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        if (email != null && !email.trim().isEmpty()) {
            rows[2] = new ContentValues();
            rows[2].put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            rows[2].put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.trim());
            rows[2].put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        }
        if (address != null && !address.trim().isEmpty()) {
            rows[3] = new ContentValues();
            rows[3].put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            rows[3].put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.trim());
            rows[3].put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
        }
        for (ContentValues row : rows) {
            if (row == null)
                continue;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(row);
            // A negative id means the raw contact is created in this same batch, and the back
            // reference takes the id produced by operation 0. The caller must therefore put the
            // RawContacts insert first in ops.
            if (rawContactId < 0)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            ops.add(builder.build());
        }
    }

    /**
     * Creates a phone-book entry and returns its raw contact id, or -1 if it could not be made.
     */
    public static int addContact(Activity activity, String firstName, String lastName, String phone, String email, String address) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Operation 0 is the raw contact itself, with no account type or name; the data rows that
        // addData adds refer back to its result.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        addData(ops, -1, firstName, lastName, phone, email, address);
        try {
            // Result 0 belongs to the raw contact insert, so its URI ends with the new id (for
            // example, a URI ending in /42 gives 42), which is then narrowed to int.
            return (int) ContentUris.parseId(activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Replaces the name, phone, e-mail and address of the linked phone-book entry.
     */
    public static void updateContact(Activity activity, int contactId, String firstName, String lastName, String phone, String email, String address) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // All data rows of these four kinds are deleted first. A blank phone, e-mail or address
        // therefore leaves the entry without one, and several stored numbers are replaced by at
        // most one.
        String[] kinds = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
        for (String kind : kinds) {
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{"" + contactId, kind})
                    .build());
        }
        // The inserts come after the deletes in the same batch; in the other order, the new rows
        // would be deleted too.
        addData(ops, contactId, firstName, lastName, phone, email, address);
        try {
            // Any exception here is swallowed and the method returns normally, so callers get no
            // sign of failure.
            activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            // The entry stays as it was.
        }
    }

    /**
     * Removes the linked phone-book entry.
     */
    public static void deleteContact(Activity activity, int contactId) {
        try {
            // Deletes the RawContacts row with this id; only a SecurityException is caught.
            activity.getContentResolver().delete(
                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactId), null, null);
        } catch (SecurityException e) {
            // Without the contacts permission the entry stays.
        }
    }
}
