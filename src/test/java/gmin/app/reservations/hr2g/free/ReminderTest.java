/*
 * Tests appointment reminders, using the shared main activity, DAY and screen helpers from
 * AddAppointmentActivityTest. newWithReminders saves one appointment with two reminders picked
 * from the alarm popups. The first test compares the reminder times that ReservationDb.buildAlarms
 * computes for it with the times armed in the shadow AlarmManager, then fires one alarm and reads
 * the notification it posts. The second test sets both reminders to none and checks that firing
 * whatever is scheduled posts nothing. start() must run before anything else, because main comes
 * from it.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.DAY;
import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.click;
import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.columns;
import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.edit;
import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.freePlace;
import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.lastId;
import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.main;
import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.popup;
import static gmin.app.reservations.hr2g.free.AddAppointmentActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;

import java.util.Calendar;
import java.util.TreeSet;

import app.reservations.cache.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Before
    public void firstRun() {
        // Runs first because the lines below use main, which start() sets up.
        AddAppointmentActivityTest.start();
        // A phone that lets the app post notifications and set exact alarms.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Saves a new appointment "Haircut" at 15:00 of DAY, reminded an hour before and the day before at 19:00. */
    private static long newWithReminders() {
        // Opens the appointment screen on a free slot at 15:00 of DAY.
        AddAppointmentActivity screen = freePlace(15, 0).get();
        ((EditText) screen.findViewById(R.id.titleinput)).setText("Haircut");
        // The first reminder holder gets one_hour, and the add-alarm holder gets one_day as a
        // second reminder.
        click(screen.findViewById(R.id.alarm_one_holder));
        click(popup().findViewById(R.id.one_hour));
        click(screen.findViewById(R.id.addalarm_image_holder));
        click(popup().findViewById(R.id.one_day));
        save(screen);
        // lastId's value is used as the saved appointment's id in the checks that follow.
        return lastId();
    }

    @Test
    public void remindersAreArmedAtTheComputedTimesAndFiringNamesTheAppointment() {
        long id = newWithReminders();
        TreeSet<Long> computed = new TreeSet<>(), armed = new TreeSet<>();
        // Each alarm from buildAlarms is a ContentValues. Column 0 is compared with the
        // appointment id, and column 2 is collected as its time; rows of other appointments are
        // skipped.
        for (Object alarm : ReservationDb.buildAlarms(main, new DatabaseHelper(main)))
            if (((ContentValues) alarm).getAsLong(main.getString(R.string.schedule_table_column_0)) == id)
                computed.add(((ContentValues) alarm).getAsLong(main.getString(R.string.schedule_table_column_2)));
        // The trigger time of every scheduled alarm is collected. TreeSets make the comparison
        // ignore order and duplicates.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            armed.add(alarm.triggerAtTime);
        // DAY is cloned so the shared value stays unchanged. 15:00 minus one hour gives
        // 14:00:00.000 on the same day.
        Calendar hourBefore = (Calendar) DAY.clone();
        hourBefore.set(Calendar.HOUR_OF_DAY, 14);
        hourBefore.set(Calendar.MINUTE, 0);
        hourBefore.set(Calendar.SECOND, 0);
        hourBefore.set(Calendar.MILLISECOND, 0);
        assertTrue(computed + " lacks 14:00", computed.contains(hourBefore.getTimeInMillis()));
        // Exactly two times: the hour before and the day-before reminder.
        assertEquals(2, computed.size());
        // The armed times equal the computed ones, so every computed reminder is armed and no
        // other alarm is.
        assertEquals(computed, armed);

        // Fires the first scheduled alarm, and idling lets its delivery post the notification.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's title is the appointment's title.
        assertEquals("Haircut", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void reminderTurnedOffDoesNotNotify() {
        long id = newWithReminders();
        AddAppointmentActivity screen = edit(id).get();
        click(screen.findViewById(R.id.alarm_one_holder));
        // Both reminders are set to none.
        click(popup().findViewById(R.id.none));
        click(screen.findViewById(R.id.addalarm_image_holder));
        click(popup().findViewById(R.id.none));
        save(screen);
        // columns joins the two priority columns with a space, and -1 in each shows that no
        // reminder is stored.
        assertEquals("-1 -1", columns(id, R.string.db_column_appointment_priority_1, R.string.db_column_appointment_priority_2));

        // Fires every alarm still scheduled, so a reminder left armed by mistake would show up as
        // a notification.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }
}
