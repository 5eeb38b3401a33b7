/*
 * Tests the event log screen opened by the main screen's menu item 5. One test saves an
 * appointment through AddAppointmentActivity and expects exactly one log line, ending in the
 * appointments-changed event text. The other writes 100 entries through EventLogger and checks
 * that the log opens scrolled to its bottom.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.reservations.cache.EventLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LogViewActivityTest {

    @Test
    public void showsTheEventThatSavingAnAppointmentLogs() {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        // The appointment is set for tomorrow at 17:00, passed as separate year, month, day, hour
        // and minute extras.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        AddAppointmentActivity appointment = Robolectric.buildActivity(AddAppointmentActivity.class, new Intent(main, AddAppointmentActivity.class)
                .putExtra("year", day.get(Calendar.YEAR)).putExtra("month", day.get(Calendar.MONTH)).putExtra("day", day.get(Calendar.DAY_OF_MONTH))
                .putExtra("hour", 17).putExtra("minute", 0)).setup().get();
        // Lets the appointment screen finish work it posted during setup before save is pressed.
        ShadowLooper.idleMainLooper();
        appointment.findViewById(R.id.archivebutton2).performClick();
        // Advances the main looper by a second, so delayed work started by the save also runs
        // before the result is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(appointment).getResultCode());

        shadowOf(main).clickMenuItem(5);
        LogViewActivity log = Robolectric.buildActivity(LogViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The log text is read from the txtText view of the screen started by the menu.
        String text = ((TextView) log.findViewById(R.id.txtText)).getText().toString();
        // One line: the time of the save and its event.
        assertTrue(text, text.endsWith("  " + main.getString(R.string.log_event_appointments_changed) + "\n") && text.indexOf('\n') == text.length() - 1);
    }

    @Test
    public void aLongLogOpensScrolledToTheNewestEntry() {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        // One hundred entries make the text taller than the scroll view, so it has somewhere to
        // scroll.
        for (int i = 0; i < 100; i++)
            new EventLogger().logEvent(main, i, 2);
        shadowOf(main).clickMenuItem(5);
        LogViewActivity log = Robolectric.buildActivity(LogViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs posted work, such as a scroll queued after layout, before the position is checked.
        ShadowLooper.idleMainLooper();
        ScrollView scroll = log.findViewById(R.id.svLog);
        // True for -1 means there is content above; false for 1 means nothing is left below, so
        // the view sits at the newest entry at the bottom.
        assertTrue(scroll.canScrollVertically(-1));
        assertFalse(scroll.canScrollVertically(1));
    }
}
