/*
 * Static helpers for screens: the dialog theme, message and share dialogs, toasts, and switching
 * the stored map type with a restart of the map screen. Each dialog reports back through a
 * Handler.Callback, which is called directly from the dialog's click.
 */
package cache;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import gmin.app.reservations.hr2g.free.R;

/**
 * Theme and resource helpers shared by the screens.
 */
public abstract class ResourceHelper {

    /** Gives a screen the app's dialog look; call before setContentView. */
    public static void applyDialogTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme_Dialog);
    }

    /** Shows a message with an OK button; OK calls onOk (when given). */
    public static void showMessage(final Activity activity, String message, String title, final Handler.Callback onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Called with a fresh pooled Message that carries no data; a dialog dismissed
                    // without OK never calls it.
                    if (onOk != null) onOk.handleMessage(Message.obtain());
                });
        // With a null title, no title is set.
        if (title != null) builder.setTitle(title);
        builder.show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks how to share: by e-mail or by SMS. The callback gets arg1 =
     * R.id.viewEmailAddressSharedVCF or R.id.viewCompletePhoneNumberSharedVCF.
     */
    public static void showShareDialog(Activity activity, View anchor, String title, final Handler.Callback callback) {
        // ids and labels are matched by position, since which is the tapped item's index. Item 1
        // (SMS), for example, sends R.id.viewCompletePhoneNumberSharedVCF, so both arrays must
        // stay in the same order. Cancel calls nothing.
        final int[] ids = {R.id.viewEmailAddressSharedVCF, R.id.viewCompletePhoneNumberSharedVCF};
        String[] labels = {activity.getString(R.string.share_by_email), activity.getString(R.string.share_by_sms)};
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(labels, (dialog, which) -> {
                    Message msg = Message.obtain();
                    msg.arg1 = ids[which];
                    callback.handleMessage(msg);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Stores map type (1..4) and restarts the map screen with the relaunch intent. Returns false,
     * and does nothing, when the type is already the current one.
     */
    public static boolean applyMapType(Activity activity, int mapType, Intent relaunch) {
        String key = activity.getString(R.string.keyMapType);
        android.content.SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // The stored type defaults to 1, so a first request for type 1 returns false; a type below
        // 1 is also ignored.
        if (mapType < 1 || prefs.getInt(key, 1) == mapType) return false;
        // Stored before the restart so that the relaunched screen reads the new type.
        prefs.edit().putInt(key, mapType).apply();
        // Starting the relaunch intent and then finishing this screen leaves one map screen rather
        // than two.
        activity.startActivity(relaunch);
        activity.finish();
        return true;
    }
}
