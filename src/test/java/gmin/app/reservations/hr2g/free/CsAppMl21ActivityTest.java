package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import app.reservations.cache.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CsAppMl21ActivityTest {

    @Test
    public void startShowsTodaysSeededAppointments() {
        CsAppMl21Activity activity = Robolectric.setupActivity(CsAppMl21Activity.class);
        ShadowLooper.idleMainLooper();

        Calendar today = Calendar.getInstance();
        Set<Long> seededToday = new HashSet<>();
        Cursor cursor = new DatabaseHelper(activity).getReadableDatabase().query(activity.getString(R.string.db_table_appointment),
                new String[] {"_id"}, activity.getString(R.string.db_column_appointment_year) + " = ? AND "
                        + activity.getString(R.string.db_column_appointment_month) + " = ? AND "
                        + activity.getString(R.string.db_column_appointment_day) + " = ?",
                new String[] {"" + today.get(Calendar.YEAR), "" + today.get(Calendar.MONTH), "" + today.get(Calendar.DAY_OF_MONTH)},
                null, null, null);
        while (cursor.moveToNext()) {
            seededToday.add(cursor.getLong(0));
        }
        cursor.close();
        assertEquals(8, seededToday.size());

        Set<Long> shown = new HashSet<>();
        for (AppointmentButton button : Screens.views(activity.getWindow().getDecorView(), AppointmentButton.class)) {
            shown.add(button.rideId);
        }
        assertTrue(shown + " lacks " + seededToday, shown.containsAll(seededToday));
    }
}
