/*
 * Tests picking a customer for an appointment. The add button must start CustomersActivity with
 * "ppm" set true. The picker is built from that exact intent, Eva Evans is clicked, and the picker
 * must finish with RESULT_OK and "pid" 5. answer then returns that result to the appointment
 * screen, which must list Eva Evans among its rows.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustomerPopupTest.answer;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.customerRows;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.openAppointment;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The customer list, opened from the appointment screen to pick a customer. */
@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {

    @Test
    public void pickedCustomerJoinsTheAppointment() {
        AddAppointmentActivity appointment = openAppointment();
        Intent started = tap(appointment, appointment.findViewById(R.id.add_button));
        assertTrue(started.getBooleanExtra("ppm", false));
        CustomersActivity picker = Robolectric.buildActivity(CustomersActivity.class, started).setup().get();

        ListView list = picker.findViewById(R.id.cl_list);
        int eva = 0;
        // The search has no bound: if the name is missing, getItem runs past the adapter's end and
        // throws.
        while (!"Eva Evans".equals(list.getAdapter().getItem(eva))) {
            eva++;
        }
        // The found position is passed as both position and id, with no row view.
        list.performItemClick(null, eva, eva);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(5L, shadowOf(picker).getResultIntent().getLongExtra("pid", -1));

        answer(appointment, started, picker);
        assertTrue(Screens.texts(customerRows(appointment)).contains("Eva Evans"));
    }
}
