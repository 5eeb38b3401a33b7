/*
 * Checks whether the app may set exact alarms and whether the reminder channel will make a sound,
 * and can open the system screen where the user grants exact alarms. Each check returns true on
 * API levels older than the feature it checks.
 */
package alarms;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The exact-alarm permission reminders need to fire on time (API 31+), and whether the
 * reminder notifications can reach the user.
 */
public class AlarmPermission {

    /**
     * Below API 31 exact alarms need no grant, so the answer is always true there.
     */
    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /** Opens the system screen that grants this app exact alarms. */
    public static void requestPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed because the caller may pass a non-Activity context, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** True when the reminders' notification channel is set to alert (sound), not only to show. */
    public static boolean isConfigured(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // createChannel runs first so the channel exists and the lookup cannot return null. The
        // user can lower the channel below the HIGH importance it is created with, and that is
        // what this detects.
        return nm.getNotificationChannel(ReminderReceiver.createChannel(context)).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
    }
}
