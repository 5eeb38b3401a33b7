/*
 * Tests the single-place map screen in two modes. In pick mode it is started from a customer
 * screen; a tap picks a point, save passes it back, and the customer row gets the point. In view
 * mode it is started with "lat" and "lng" extras; it pins that place, shows the distance to a GPS
 * fix and can share the place by SMS. The picked point is also kept in the preferences under
 * pref_latitude and pref_longitude, which close leaves alone and clear resets to -1. Each test
 * sets up the main screen first and uses the helpers from MapCustomersOSMActTest.
 */
package gmin.app.reservations.hr2g.free.map;

import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.assertCenter;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.choose;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.fix;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.grantLocation;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.markerLayers;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.start;
import static gmin.app.reservations.hr2g.free.map.MapCustomersOSMActTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.CreateUserActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapItemLocationActTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's preferences, opened by the package name, so the test reads what the screen wrote.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    /** The location screen as Anna Adams' customer screen starts it. */
    private MapItemLocationAct fromCustomer(ActivityController<CreateUserActivity> customer) {
        // The customer screen's location button starts the map screen, and that started intent is
        // used to build it.
        customer.get().findViewById(R.id.findLocalButton).performClick();
        return start(MapItemLocationAct.class, shadowOf(customer.get()).getNextStartedActivity());
    }

    private static ActivityController<CreateUserActivity> customerScreen() {
        // Customer 1 is loaded each time with a fresh controller, so every pass starts from what
        // was stored before.
        return Robolectric.buildActivity(CreateUserActivity.class, new Intent().putExtra("user_db_id", 1L)).setup();
    }

    @Test
    public void aPickedPointIsSavedForTheCustomerAndCanBeClearedOrLeft() {
        Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        ActivityController<CreateUserActivity> customer = customerScreen();
        MapItemLocationAct map = fromCustomer(customer);
        MapView mapView = map.findViewById(R.id.topActivityMapviewMap);
        // This control is clicked before the tap in pick mode and is hidden in view mode.
        map.findViewById(R.id.topActivityLinearLayoutRecursiveyear).performClick();
        tap(mapView, 100, 100);
        // The expected point is the map's own projection of the tapped pixel, taken after the tap,
        // so no fixed coordinates are assumed.
        IGeoPoint picked = mapView.getProjection().fromPixels(100, 100);
        map.findViewById(R.id.topActivityImageButtonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The result comes back with null data, so the point reaches the customer screen by
        // another path; the preference checks below find it there.
        shadowOf(customer.get()).receiveResult(map.getIntent(), Activity.RESULT_OK, null);
        // Pausing and resuming the customer screen mimics returning to it from another screen
        // before its save button is clicked.
        customer.pause().resume();
        customer.get().findViewById(R.id.btnSave).performClick();
        try (Cursor row = Screens.db(app).query(app.getString(R.string.DBTableName), new String[] {"lat", "lng"}, "_id = 1", null, null, null, null)) {
            row.moveToFirst();
            assertEquals(picked.getLatitude(), row.getDouble(0), 1e-4);
            assertEquals(picked.getLongitude(), row.getDouble(1), 1e-4);
        }

        // Second pass: a new point is tapped but the screen is closed. The result is CANCELED, and
        // the stored latitude is still the first pick.
        map = fromCustomer(customerScreen());
        map.findViewById(R.id.topActivityLinearLayoutRecursiveyear).performClick();
        tap(map.findViewById(R.id.topActivityMapviewMap), 50, 50);
        map.findViewById(R.id.topActivityButtonClose).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        assertEquals(picked.getLatitude(), prefs.getFloat(app.getString(R.string.pref_latitude), -1), 1e-4);

        map = fromCustomer(customerScreen());
        // Clear first asks in a popup, and archivebutton2 confirms it. The -1 checks use a default
        // of 0, so -1 must really be stored.
        map.findViewById(R.id.topActivityButtonClear).performClick();
        PopupWindow confirm = shadowOf(map.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.archivebutton2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(-1, prefs.getFloat(app.getString(R.string.pref_latitude), 0), 0);
        assertEquals(-1, prefs.getFloat(app.getString(R.string.pref_longitude), 0), 0);
    }

    @Test
    public void viewModeShowsThePinAndAFixShowsTheDistanceToIt() {
        grantLocation();
        Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        MapItemLocationAct map = start(MapItemLocationAct.class, place());
        // A screen started with a place shows the back button and hides the pick control.
        assertEquals(View.VISIBLE, map.findViewById(R.id.topActivityButtonBack).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.topActivityLinearLayoutRecursiveyear).getVisibility());
        MapView mapView = map.findViewById(R.id.topActivityMapviewMap);
        IGeoPoint pin = markerLayers(mapView).get(0).getItem(0).getPoint();
        assertEquals(52.5, pin.getLatitude(), 1e-6);
        assertEquals(13.4, pin.getLongitude(), 1e-6);
        assertEquals(52.5, mapView.getMapCenter().getLatitude(), 1e-3);

        // This turns tracking on. The fix is 0.01 degrees north of the pin, about 111.2 km per
        // degree times 0.01, so the panel shows 1.1 km.
        map.findViewById(R.id.topActivityLinearLayoutBottom).performClick();
        fix(52.51, 13.4);
        assertEquals(View.VISIBLE, map.findViewById(R.id.topActivityLinearLayoutDirections).getVisibility());
        assertTrue(Screens.texts(map.findViewById(R.id.topActivityLinearLayoutDirections)).contains("1.1\nkm\n"));

        // Back leaves a CANCELED result and finishes the screen.
        map.findViewById(R.id.topActivityButtonBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        assertTrue(map.isFinishing());
    }

    @Test
    public void withTrackingOnAndNoFixYetThePlaceIsShown() {
        grantLocation();
        Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        // Tracking is turned on in a screen started without a place. The next screen, started with
        // a place and given no fix, must center on that place.
        start(MapItemLocationAct.class, new Intent(app, MapItemLocationAct.class)).findViewById(R.id.topActivityLinearLayoutBottom).performClick();
        assertCenter(start(MapItemLocationAct.class, place()), R.id.topActivityMapviewMap, 52.5, 13.4);
    }

    @Test
    public void aPlaceSharedBySmsIsSentWhenTheContactsComeBackToARecreatedScreen() {
        Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        ActivityController<MapItemLocationAct> controller = Robolectric.buildActivity(MapItemLocationAct.class, place()).setup();
        controller.get().findViewById(R.id.menu).performClick();
        choose(controller.get(), R.string.mapMenuShare);
        choose(controller.get(), R.string.share_by_sms);
        // The contact-pick intent is captured before recreating, so its result can be delivered to
        // the new instance.
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        MapItemLocationAct map = controller.recreate().get();
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("svi", R.id.viewCompletePhoneNumberSharedVCF).putExtra("iss", "+4930555"));
        Intent sms = shadowOf(map).getNextStartedActivity();
        assertEquals("smsto:%2B4930555", sms.getDataString());
        // The body holds the place with six decimals: 52.5 prints as 52.500000.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("52.500000,13.400000"));
    }

    /** The location screen as the map screens' "show on map" starts it. */
    private Intent place() {
        return new Intent(app, MapItemLocationAct.class).putExtra("lat", 52.5).putExtra("lng", 13.4);
    }
}
