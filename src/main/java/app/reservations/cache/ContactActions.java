/*
 * Static helpers that check device abilities and permissions and then hand calls and texts to
 * other apps via intents. The check methods let callers hide buttons the device cannot serve; dial
 * and sendSms only prefill, and the user finishes the action in the other app.
 */
package app.reservations.cache;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

/**
 * Calls and text messages to customers through the device's phone and messaging apps, and the
 * checks whether the device offers them.
 */
public abstract class ContactActions {

    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    public static boolean hasContactsAccess(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasSyncAccess(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** The device is a phone (can call and text at all). */
    public static boolean isEnabled(Context context) {
        // A device without telephony, such as a tablet, returns false even if a messaging app
        // could be installed.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** A dialer app is there. */
    public static boolean isCallSupported(Context context) {
        // resolveActivity returns null when no installed app handles the intent, so the result is
        // false then.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")).resolveActivity(context.getPackageManager()) != null;
    }

    /** A messaging app is there. */
    public static boolean isSmsSupported(Context context) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).resolveActivity(context.getPackageManager()) != null;
    }

    /** The WhatsApp messenger is installed. */
    public static boolean hasWhatsApp(Context context) {
        // A launch intent exists only for an installed, launchable package, so a null result means
        // the messenger is absent.
        return context.getPackageManager().getLaunchIntentForPackage(WHATSAPP_PACKAGE) != null;
    }

    /** Opens the dialer with the number filled in. */
    public static void dial(Context context, String phone) {
        // ACTION_DIAL only opens the dialer with the number and needs no call permission. Encoding
        // keeps characters such as # and + intact in the URI.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the messaging app with the text to the number, or, when multiple is true, to every
     * number of the comma-separated list.
     */
    public static void sendSms(Context context, String phone, String text, boolean multiple) {
        // For example "123,456" becomes "123;456"; the semicolon is the separator kept unescaped
        // by the encode below.
        String recipients = multiple ? phone.trim().replace(",", ";") : phone.trim();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(recipients, ";")));
        // sms_body is the extra that messaging apps read as the prefilled text.
        intent.putExtra("sms_body", text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
