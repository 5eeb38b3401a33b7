/*
 * Turns the reminder rows from ReservationDb.buildAlarms into AlarmManager alarms that fire
 * ReminderReceiver, and cancels them again. Arming and cancelling must build the same
 * PendingIntent through reminderIntent, or a cancel would miss the alarm it targets. Callers
 * cancel with mode 2 before an appointment row changes and re-arm with mode 1 afterwards.
 */
package alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;

import java.util.ArrayList;

import app.reservations.cache.DatabaseHelper;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

/**
 * Arms with AlarmManager the reminder times that ReservationDb.buildAlarms computes (one alarm
 * per appointment and reminder slot 0/1, firing ReminderReceiver), and cancels them.
 */
public class ReminderScheduler {

    /** Arms every reminder still ahead, for all appointments. */
    public void refresh(Context context, DatabaseHelper db) {
        // -1 means no appointment filter in armAll, so every row buildAlarms returns is armed.
        armAll(context, db, -1);
    }

    /**
     * Mode 2 cancels the reminders of the appointment (before its row is changed or deleted);
     * mode 1 arms them as the row is stored now.
     */
    public static void updateReminder(long appointmentId, int mode, Context context, DatabaseHelper db) {
        // Both slots are cancelled whether or not each was armed. A mode other than 1 or 2 does
        // nothing.
        if (mode == 2) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int slot = 0; slot < 2; slot++) {
                PendingIntent pi = reminderIntent(context, appointmentId, slot);
                alarmManager.cancel(pi);
                // Cancelling the PendingIntent as well as the alarm means the next reminderIntent
                // call builds a fresh one, not the cancelled one.
                pi.cancel();
            }
        } else if (mode == 1) {
            // Re-arming reads the stored row through buildAlarms, so this must run after the row
            // has been written.
            armAll(context, db, appointmentId);
        }
    }

    /** Arms the reminders of one appointment, or of all when appointmentId is -1. */
    private static void armAll(Context context, DatabaseHelper db, long appointmentId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The whole alarm list is built even when only one appointment is wanted; the filter is
        // applied per entry below.
        ArrayList alarms = ReservationDb.buildAlarms(context, db);
        for (Object entry : alarms) {
            ContentValues alarm = (ContentValues) entry;
            long id = alarm.getAsLong(context.getString(R.string.schedule_table_column_0));
            // With a specific appointmentId, entries of other appointments are skipped.
            if (appointmentId != -1 && id != appointmentId) continue;
            int slot = alarm.getAsInteger(context.getString(R.string.schedule_table_column_1));
            long fireAt = alarm.getAsLong(context.getString(R.string.schedule_table_column_2));
            PendingIntent pi = reminderIntent(context, id, slot);
            // Without the exact-alarm grant on API 31+, an exact alarm is refused, so an inexact
            // alarm is set instead. The system may then deliver it late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, fireAt, pi);
            else
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, fireAt, pi);
        }
    }

    /** The broadcast of one appointment's reminder slot; equal for arming and cancelling. */
    static PendingIntent reminderIntent(Context context, long appointmentId, int slot) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        // The data URI makes each appointment and slot a distinct intent, so the PendingIntents of
        // different reminders are never treated as the same one.
        intent.setData(Uri.parse("reminder://" + context.getPackageName() + "/" + appointmentId + "/" + slot));
        intent.putExtra(ReminderReceiver.EXTRA_ID, appointmentId);
        intent.putExtra(ReminderReceiver.EXTRA_SLOT, slot);
        // The request code uses the same id * 2 + slot scheme as the notification, for example 15
        // for id 7 slot 1. FLAG_IMMUTABLE is only available from API 23.
        return PendingIntent.getBroadcast(context, (int) (appointmentId * 2 + slot), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
}
