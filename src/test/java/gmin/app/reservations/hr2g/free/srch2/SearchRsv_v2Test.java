/*
 * Robolectric tests drive the SearchRsv_v2 search screen through its views, reaching it as the app
 * does: through the main activity's menu item 3, or with a "cid" extra. Each test relies on the
 * appointment rows already in the database, and some rewrite those rows first. The expected result
 * counts are taken straight from the table, so the checks do not depend on how many rows are
 * seeded. The popup helper opens the options popup again on each call. The date helper edits an
 * existing row by id. The main looper is idled after each option change so that the list is read
 * only after the work that change posted has run.
 */
package gmin.app.reservations.hr2g.free.srch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Calendar;

import app.reservations.cache.DatabaseHelper;
import booking.Booking;
import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.AppointmentButton;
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
    public void textSearchFindsTitlesUntilTheTitleOptionIsOffATapOpensTheAppointmentAndTheRangeButtonsSetTheStart() {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        shadowOf(main).clickMenuItem(3);
        // The intent the menu click started is passed to buildActivity, so the search screen gets
        // exactly the extras the app sends.
        SearchRsv_v2 search = Robolectric.buildActivity(SearchRsv_v2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.searchText)).setText("Event 1");
        search.findViewById(R.id.searchButton).performClick();
        ListView list = search.findViewById(R.id.searchResults);
        // The seeded titles are "Event 1" to "Event 8", the notes "Appointment note0" and on.
        assertEquals(Screens.count(main, R.string.db_table_appointment, "title = ?", "Event 1"), list.getAdapter().getCount());

        // The id is read before the tap so that it can be compared with the extra in the intent
        // the tap starts.
        long id = ((Booking) list.getAdapter().getItem(0)).id;
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing extra fail this check instead of matching by chance.
        assertEquals(id, opened.getLongExtra("appointment_db_id", -1));

        ((CheckBox) options(search).findViewById(R.id.cb_search_title)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        // With titles left out of the search, "Event 1" matches nothing, since no seeded note
        // contains it.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchEmpty).getVisibility());

        // "okapi" in an appointment a year back and in one a week ahead.
        Calendar day = Calendar.getInstance();
        // The same Calendar is moved a year back for row 1, then a year and seven days forward for
        // row 2, which puts row 2 a week after today.
        day.add(Calendar.YEAR, -1);
        setDateAndTitle(main, 1, day, "okapi");
        day.add(Calendar.YEAR, 1);
        day.add(Calendar.DAY_OF_MONTH, 7);
        setDateAndTitle(main, 2, day, "okapi");
        ((CheckBox) options(search).findViewById(R.id.cb_search_title)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) search.findViewById(R.id.searchText)).setText("okapi");
        search.findViewById(R.id.searchButton).performClick();
        // With the default range, both the old row and the future row are found.
        assertEquals(2, list.getAdapter().getCount());
        options(search).findViewById(R.id.search_option_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only row 2 remains after option 2, so the start it sets falls after the year-old
        // appointment and no later than the one a week ahead.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, ((Booking) list.getAdapter().getItem(0)).id);
        options(search).findViewById(R.id.search_option_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Option 1 brings both rows back, so its start reaches back at least a year.
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Each call clicks the options button again and returns the content of the newest popup
     * window, so a view taken from an earlier call is not reused.
     */
    private static View options(SearchRsv_v2 search) {
        search.findViewById(R.id.searchOptions).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * The month is stored as Calendar returns it, which counts from zero (January is 0).
     */
    private static void setDateAndTitle(Context context, long id, Calendar day, String title) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.TABLE_BOOKING_COLUMN_YEAR), day.get(Calendar.YEAR));
        values.put(context.getString(R.string.TABLE_BOOKING_COLUMN_MONTH), day.get(Calendar.MONTH));
        values.put(context.getString(R.string.TABLE_BOOKING_COLUMN_DAY), day.get(Calendar.DAY_OF_MONTH));
        values.put(context.getString(R.string.TABLE_BOOKING_COLUMN_TITLE), title);
        Screens.db(context).update(context.getString(R.string.db_table_appointment), values, "_id = " + id, null);
    }

    @Test
    public void anAppointmentWhoseServantIsGoneShowsOnTheCalendarAndIsFound() {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        // Seeded appointment 1, today's "Event 1", now names a servant that no row holds.
        ContentValues values = new ContentValues();
        values.put(main.getString(R.string.db_column_appointment_servant_id), 99);
        Screens.db(main).update(main.getString(R.string.db_table_appointment), values, "_id = 1", null);

        // A second main activity is set up after the update, so its calendar is built from the
        // changed row.
        CsAppMl21Activity calendar = Robolectric.setupActivity(CsAppMl21Activity.class);
        shadowOf(Looper.getMainLooper()).idle();
        boolean shown = false;
        // Each AppointmentButton found under the decor view is checked, and shown becomes true as
        // soon as any of them belongs to row 1.
        for (AppointmentButton button : Screens.views(calendar.getWindow().getDecorView(), AppointmentButton.class))
            shown |= button.rideId == 1;
        assertTrue(shown);
        shadowOf(calendar).clickMenuItem(3);
        SearchRsv_v2 search = Robolectric.buildActivity(SearchRsv_v2.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.searchText)).setText("Event 1");
        search.findViewById(R.id.searchButton).performClick();
        assertEquals(Screens.count(main, R.string.db_table_appointment, "title = ?", "Event 1"),
                ((ListView) search.findViewById(R.id.searchResults)).getAdapter().getCount());
    }

    @Test
    public void customerSearchListsTheAppointmentsOfThatCustomer() {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        // As the customer popup and the customers map start it.
        SearchRsv_v2 search = Robolectric.buildActivity(SearchRsv_v2.class, new Intent(main, SearchRsv_v2.class).putExtra("cid", 7L)).setup().get();
        ListView list = search.findViewById(R.id.searchResults);
        // This guard keeps the loop below from passing when the list is empty.
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each listed row is loaded again by id and its customer id list is parsed, so every
            // row must name customer 7. The raw list is used as the failure message.
            String customers = ReservationDb.loadById(((Booking) list.getAdapter().getItem(i)).id, main, new DatabaseHelper(main))
                    .getAsString(main.getString(R.string.db_column_appointment_customer_ids));
            assertTrue(customers, ReservationDb.parseIdList(customers).contains(7L));
        }
    }
}
