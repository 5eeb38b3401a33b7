/*
 * Receives the reminder alarm broadcasts that ReminderScheduler arms, one per appointment and
 * slot. It reloads the appointment, quits if the appointment is gone or that reminder is off, and
 * otherwise posts a notification. ReminderScheduler.reminderIntent fills the id and slot extras
 * read here. createChannel is also used by AlarmPermission, so the channel exists before its
 * importance is read.
 */
package alarms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DateFormatter;
import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

/**
 * Fired by the alarms ReminderScheduler arms: shows a notification naming the appointment (its
 * title and time). Tapping it opens the appointment.
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * These extra keys are shared with ReminderScheduler.reminderIntent, which writes them;
     * renaming one side alone breaks every reminder.
     */
    static final String EXTRA_ID = "id";
    static final String EXTRA_SLOT = "slot";
    public static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1 for the id and slot 0. The row lookup then decides whether
        // anything is shown.
        long id = intent.getLongExtra(EXTRA_ID, -1);
        int slot = intent.getIntExtra(EXTRA_SLOT, 0);
        DatabaseHelper db = new DatabaseHelper(context);
        ContentValues row = ReservationDb.loadById(id, context, db);
        // The helper is closed as soon as the row is read; everything after this uses only the
        // copied ContentValues.
        db.close();
        // The appointment was deleted, or this reminder of it turned off, since the alarm was armed.
        if (row == null || row.getAsInteger(context.getString(slot == 0 ? R.string.db_column_appointment_priority_1 : R.string.db_column_appointment_priority_2)) == -1) return;

        String title = row.getAsString(context.getString(R.string.db_column_appointment_title));
        String time = DateFormatter.formatTime(context,
                row.getAsInteger(context.getString(R.string.db_column_appointment_start_hour)),
                row.getAsInteger(context.getString(R.string.db_column_appointment_start_minutes)));
        // Calendar.getInstance keeps the current time of day and set() replaces only the date. The
        // time shown comes separately from the start hour and minute columns.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(row.getAsInteger(context.getString(R.string.db_column_appointment_year)),
                row.getAsInteger(context.getString(R.string.db_column_appointment_month)),
                row.getAsInteger(context.getString(R.string.db_column_appointment_day)));

        Intent open = new Intent(context, AddAppointmentActivity.class);
        open.putExtra("appointment_db_id", id);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is id * 2 + slot, so each appointment's two slots get different codes.
        // For example, id 7 slot 1 gives 15 and id 7 slot 0 gives 14. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) (id * 2 + slot), open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Channels exist only from API 26, so older devices use the constructor without a channel
        // id.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, createChannel(context)) : new Notification.Builder(context);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title == null || title.trim().isEmpty() ? context.getString(R.string.reminder_notification_title) : title)
                .setContentText(DateFormatter.formatDayName(context, day) + ", " + DateFormatter.formatDate(context, day) + " " + time)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id matches the request code, so a later reminder for the same
        // appointment and slot replaces the earlier notification instead of adding another.
        nm.notify((int) (id * 2 + slot), notification);
    }

    /** Creates (once, API 26+) the reminders' notification channel and returns its id. */
    public static String createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CHANNEL_ID;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is absent. Importance and other settings of an
        // existing channel are left as the user set them.
        if (nm.getNotificationChannel(CHANNEL_ID) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_HIGH));
        // The same id is returned on every API level, so callers can pass it without checking the
        // version.
        return CHANNEL_ID;
    }
}
