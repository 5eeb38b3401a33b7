/*
 * Tests the day map, which shows one marker for each of one day's appointments, a date button with
 * arrows and a date picker, a detail panel filled by a marker tap, popup actions, GPS tracking and
 * a map type kept across a relaunch. open() rewrites every appointment so that a marker's latitude
 * is its day of month and its longitude is its id. That lets the assertions recover both from a
 * marker's point. The shared helpers come from MapCustomersOSMActTest.
 */
package gmin.app.reservations.hr2g.free.map;

import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.assertCenter;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.choose;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.fix;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.grantLocation;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.fromMainMenu;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.fromPopup;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.installApp;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.markerLayers;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.start;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.tapMarker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.Locale;

import app.reservations.cache.ThemeUtils;
import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapMainOSMActTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens the day map from the main screen; each appointment is placed at (its day, its id),
     * noted with its id and booked for Anna Adams.
     */
    private MapMainOSMAct open() {
        Intent intent = fromMainMenu(R.string.calendar_menu_map_day);
        // For example, appointment 5 on the 16th of its month is placed at latitude 16, longitude
        // 5, with notes "Note 5". Every appointment gets customer 1.
        Screens.db(app).execSQL("UPDATE " + app.getString(R.string.db_table_appointment)
                + " SET lat = day, lng = _id, notes = 'Note ' || _id, customer_ids = '1'");
        Screens.db(app).execSQL("UPDATE " + app.getString(R.string.DBTableName)
                + " SET phone = '+4930555', email = 'anna@example.org' WHERE _id = 1");
        return start(MapMainOSMAct.class, intent);
    }

    /** The day's date on the date button, and a marker for each of the day's appointments. */
    private void assertShowsDay(MapMainOSMAct map, Calendar day) {
        ShadowLooper.idleMainLooper();
        // %te prints the day without padding, %tb the short month name and %tY the year, all in
        // the default locale. The check uses endsWith, so any text before the date is allowed.
        String date = String.format(Locale.getDefault(), "%te %tb %tY", day, day, day);
        assertTrue(((Button) map.findViewById(R.id.btCalendar)).getText().toString().endsWith(date));
        ItemizedIconOverlay<OverlayItem> markers = markerLayers(map.findViewById(R.id.mapview)).get(0);
        // The expected count covers only that day's appointments of type 1; month is zero-based
        // both in Calendar and in the stored column.
        assertEquals(Screens.count(app, R.string.db_table_appointment, "year = ? AND month = ? AND day = ? AND type = 1",
                "" + day.get(Calendar.YEAR), "" + day.get(Calendar.MONTH), "" + day.get(Calendar.DAY_OF_MONTH)), markers.size());
        for (int i = 0; i < markers.size(); i++) {
            // Each marker's latitude must equal the day of month, so no marker comes from another
            // day.
            assertEquals(day.get(Calendar.DAY_OF_MONTH), markers.getItem(i).getPoint().getLatitude(), 1e-6);
        }
    }

    @Test
    public void showsTheMarkersOfTheDayPickedByArrowsAndDatePicker() {
        MapMainOSMAct map = open();
        assertNull(map.getActionBar());
        assertNull(ShadowDialog.getLatestDialog());
        Calendar day = Calendar.getInstance();

        map.findViewById(R.id.ibCalendarR).performClick();
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertShowsDay(map, day);
        // Forward and then back returns to the same day, so the check repeats unchanged.
        map.findViewById(R.id.ibCalendarR).performClick();
        map.findViewById(R.id.ibCalendarL).performClick();
        assertShowsDay(map, day);

        map.findViewById(R.id.btCalendar).performClick();
        Intent pick = shadowOf(map).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), pick.getComponent().getClassName());
        // The date picker is started with the shown day in "d"; the result moves one day further
        // through the "y", "m" and "d" extras.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), pick.getIntExtra("d", -1));
        day.add(Calendar.DAY_OF_MONTH, 1);
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("y", day.get(Calendar.YEAR))
                .putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH)));
        assertShowsDay(map, day);
    }

    @Test
    public void aMarkerTapShowsTheAppointmentAndItsMenuActs() throws Exception {
        installApp(Intent.ACTION_DIAL, "tel");
        MapMainOSMAct map = open();
        // The test works on the next day's markers. Taking marker 0 assumes that day has at least
        // one appointment.
        map.findViewById(R.id.ibCalendarR).performClick();
        ShadowLooper.idleMainLooper();
        MapView mapView = map.findViewById(R.id.mapview);
        OverlayItem marker = markerLayers(mapView).get(0).getItem(0);
        // The longitude equals the appointment id from the rewrite; rounding turns the double back
        // into the exact long.
        long id = Math.round(marker.getPoint().getLongitude());
        tapMarker(mapView, marker.getPoint());
        String details = Screens.texts(map.findViewById(R.id.customerFrame));
        assertTrue(details, details.contains("Anna Adams / +4930555\n") && details.contains("Note " + id + "\n"));

        Intent edit = fromPopup(map, R.id.btnEditCustomer, R.string.mapEdit);
        assertEquals(AddAppointmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("appointment_db_id", -1));
        Intent show = fromPopup(map, R.id.btnEditCustomer, R.string.mapShowOnMap);
        assertEquals(MapItemLocationAct.class.getName(), show.getComponent().getClassName());
        assertEquals(marker.getPoint().getLatitude(), show.getDoubleExtra("lat", 0), 1e-6);
        // The "lng" extra is the marker's longitude, which the rewrite made equal to the id.
        assertEquals(id, show.getDoubleExtra("lng", 0), 1e-6);
        // The progress view stays visible until the location screen's result returns, even a
        // canceled one.
        assertEquals(View.VISIBLE, map.findViewById(R.id.linProgressMain).getVisibility());
        shadowOf(map).receiveResult(show, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, map.findViewById(R.id.linProgressMain).getVisibility());

        assertEquals("tel:%2B4930555", fromPopup(map, R.id.btnEditCustomer, R.string.mapCall).getDataString());
        Intent mail = fromPopup(map, R.id.btnEditCustomer, R.string.mapEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"anna@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void withTrackingOnAndNoFixYetTheMapShowsTheLastPosition() {
        grantLocation();
        open().findViewById(R.id.linButGPS).performClick();
        fix(52.3, 13.2);
        // A second open() builds a new screen with tracking on and no new fix, which must center
        // on the last fix within 0.01 degrees.
        assertCenter(open(), R.id.mapview, 52.3, 13.2);
    }

    @Test
    public void theMapTypeIsKept() {
        MapMainOSMAct map = open();
        map.findViewById(R.id.ll_brightness).performClick();
        choose(map, R.string.mapMenuMapType);
        choose(map, R.string.mapTypeTransport);

        // Choosing the transport type stores 3 in pref_map_type and starts the screen again.
        assertEquals(3, app.getSharedPreferences(app.getPackageName(), 0).getInt("pref_map_type", 1));
        assertEquals(4, ThemeUtils.getThemeIndex(app));
        Intent relaunch = shadowOf(map).getNextStartedActivity();
        // The relaunch intent carries today's day of month in "d", so the shown day survives the
        // relaunch.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), relaunch.getIntExtra("d", -1));
        MapMainOSMAct relaunched = start(MapMainOSMAct.class, relaunch);
        relaunched.findViewById(R.id.ll_brightness).performClick();
        // A zoom entry is chosen on the relaunched screen before its tile source is compared with
        // the stored type.
        choose(relaunched, R.string.mapMenuZoom13);
        MapView mapView = relaunched.findViewById(R.id.mapview);
        assertEquals(TileSourceFactory.PUBLIC_TRANSPORT.name(), mapView.getTileProvider().getTileSource().name());
    }
}
