/*
 * Builds the standard contacts insert intent, used both to test whether a contacts app can handle
 * it and to open that app's new-contact form prefilled.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

/** Adding a customer to the device's contacts, where a contacts app can take it. */
public abstract class FeatureFlags {

    private static Intent insertIntent(String phone, String fullName) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Null values are left out rather than sent as empty extras; values that are set are
        // trimmed.
        if (phone != null) intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone.trim());
        if (fullName != null) intent.putExtra(ContactsContract.Intents.Insert.NAME, fullName.trim());
        return intent;
    }

    /** A contacts app that can add a contact is there. */
    public static boolean isEnabled(Context context) {
        // Probes with no extras, because only the action and type decide which app resolves the
        // intent.
        return insertIntent(null, null).resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the contacts app's "new contact" form with the phone number and name filled in. */
    public static void addContact(Context context, String phone, String fullName) {
        Intent intent = insertIntent(phone, fullName);
        // context may be a non-activity context, and such a context needs a new task to start an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
