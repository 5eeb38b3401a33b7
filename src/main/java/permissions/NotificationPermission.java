/*
 * Reports whether reminder notifications may show and opens the screen for turning them on. Before
 * Android 8 (O) there are no channels, so hasPermission always answers true and requestPermission
 * does nothing. From O on, both work on the reminder channel: hasPermission reads its importance,
 * and requestPermission opens its system settings page.
 */
package permissions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import alarms.ReminderReceiver;

/** Whether the reminders' own notification channel is switched on, and the screen to switch it on. */
public class NotificationPermission {

    public boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // createChannel's returned id is used for the lookup. Only IMPORTANCE_NONE, the importance
        // of a channel the user has blocked, yields false; any other importance yields true.
        return nm.getNotificationChannel(ReminderReceiver.createChannel(context)).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Opens the system settings of the reminders' channel. */
    public void requestPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, ReminderReceiver.CHANNEL_ID);
        // Needed because context may not be an Activity; starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
