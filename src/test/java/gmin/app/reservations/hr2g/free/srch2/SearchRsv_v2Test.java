package gmin.app.reservations.hr2g.free.srch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import app.reservations.cache.DatabaseHelper;
import booking.Booking;
import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;
import gmin.app.reservations.hr2g.free.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchRsv_v2Test {

    @Test
    public void textSearchFindsTitlesUntilTheTitleOptionIsOffAndATapOpensTheAppointment() {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        shadowOf(main).clickMenuItem(3);
        SearchRsv_v2 search = Robolectric.buildActivity(SearchRsv_v2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.searchText)).setText("Event 1");
        search.findViewById(R.id.searchButton).performClick();
        ListView list = search.findViewById(R.id.searchResults);
        // The seeded titles are "Event 1" to "Event 8", the notes "Appointment note0" and on.
        assertEquals(Screens.count(main, R.string.db_table_appointment, "title = ?", "Event 1"), list.getAdapter().getCount());

        long id = ((Booking) list.getAdapter().getItem(0)).id;
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra("appointment_db_id", -1));

        search.findViewById(R.id.searchOptions).performClick();
        ((CheckBox) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cb_search_title)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchEmpty).getVisibility());
    }

    @Test
    public void customerSearchListsTheAppointmentsOfThatCustomer() {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        // As the customer popup and the customers map start it.
        SearchRsv_v2 search = Robolectric.buildActivity(SearchRsv_v2.class, new Intent(main, SearchRsv_v2.class).putExtra("cid", 7L)).setup().get();
        ListView list = search.findViewById(R.id.searchResults);
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String customers = ReservationDb.loadById(((Booking) list.getAdapter().getItem(i)).id, main, new DatabaseHelper(main))
                    .getAsString(main.getString(R.string.db_column_appointment_customer_ids));
            assertTrue(customers, ReservationDb.parseIdList(customers).contains(7L));
        }
    }
}
