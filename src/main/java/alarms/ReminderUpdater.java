/*
 * Applies ReminderScheduler.updateReminder to every appointment listed for one date, so whole days
 * can be cancelled before a move and re-armed after it.
 */
package alarms;

import android.content.Context;

import java.util.ArrayList;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ReservationRecord;
import gmin.app.reservations.hr2g.free.ReservationDb;

/**
 * Reminders of all appointments of one day: mode 2 cancels them (before the day's rows are
 * moved or deleted), mode 1 arms them (after rows were moved or copied to the day).
 */
public class ReminderUpdater {

    public static void updateReminders(int year, int month, int day, int mode, Context context, DatabaseHelper db) {
        ArrayList rows = ReservationDb.listForDay(year, month, day, context, db);
        // A null list means nothing is done, not even for one appointment.
        if (rows == null) return;
        // In mode 1 each call rebuilds the full alarm list, so a day with n appointments reads it
        // n times.
        for (Object row : rows)
            ReminderScheduler.updateReminder(((ReservationRecord) row).getId(), mode, context, db);
    }
}
