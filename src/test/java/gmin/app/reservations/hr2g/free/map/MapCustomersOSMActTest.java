/*
 * Tests the customer map screen as the main screen's menu opens it: one marker per customer with a
 * position, the detail panel filled by a marker tap, the popup entries that start other screens,
 * GPS tracking, and the map type that survives a relaunch. The static helpers here are shared by
 * the other map tests. fromMainMenu gets the starting intent, start builds a screen and drains the
 * looper, markerLayers finds the marker overlays, and tap and tapMarker send touch events. choose
 * answers list dialogs, fromPopup clicks popup entries, and grantLocation with fix simulates the
 * GPS. Each test starts from a fresh application, so database rows and preferences carry over only
 * between screens within one test.
 */
package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.reservations.cache.ThemeUtils;
import gmin.app.reservations.hr2g.free.CreateUserActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.Screens;
import gmin.app.reservations.hr2g.free.srch2.SearchRsv_v2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapCustomersOSMActTest {

    /**
     * The application context is the one whose database and default preferences the screens and
     * assertions share.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void opensWithoutActionBarAndATapOnACustomersMarkerFillsThePanel() {
        // The intent is obtained first. The rows are changed afterwards but before the map is
        // built, so the map reads the changed rows.
        Intent intent = fromMainMenu(R.string.calendar_menu_map_customers);
        String customers = app.getString(R.string.DBTableName);
        // Customer 7 gets -1, -1, and the marker count below expects six of seven. So a customer
        // with those coordinates gets no marker.
        Screens.db(app).execSQL("UPDATE " + customers + " SET lat = -1, lng = -1 WHERE _id = 7");
        Screens.db(app).execSQL("UPDATE " + customers + " SET first_name = 'Mia', last_name = 'Moss', phone = '+4930123',"
                + " email = 'mia@example.org', lat = 52.9, lng = 13.5 WHERE _id = 3");
        // Customer 2 gets an empty e-mail and is tapped first, so the panel check after tapping
        // customer 3 fails if an emptied e-mail line is carried over.
        Screens.db(app).execSQL("UPDATE " + customers + " SET email = '', lat = 52.1, lng = 13.1 WHERE _id = 2");
        MapCustomersOSMAct map = start(MapCustomersOSMAct.class, intent);

        assertNull(map.getActionBar());
        assertNull(ShadowDialog.getLatestDialog());
        MapView mapView = map.findViewById(R.id.map);
        // Layer 0 is the bottom marker layer, the customers' markers.
        assertEquals(6, markerLayers(mapView).get(0).size()); // seven customers, one without a place

        // After a customer without an e-mail, the next customer's e-mail shows again.
        tapMarker(mapView, new GeoPoint(52.1, 13.1));
        tapMarker(mapView, new GeoPoint(52.9, 13.5));
        assertTrue(Screens.texts(map.findViewById(R.id.customerFrame)).contains("Mia Moss\n+4930123\nmia@example.org\n"));
    }

    @Test
    public void customerMenuEntriesStartTheirScreens() throws Exception {
        // Registers outside handlers for the tel and smsto schemes, so the package manager
        // resolves the dial and SMS intents the popup entries start.
        installApp(Intent.ACTION_DIAL, "tel");
        installApp(Intent.ACTION_SENDTO, "smsto");
        Intent intent = fromMainMenu(R.string.calendar_menu_map_customers);
        Screens.db(app).execSQL("UPDATE " + app.getString(R.string.DBTableName)
                + " SET phone = '+4930555', email = 'anna@example.org' WHERE _id = 1");
        MapCustomersOSMAct map = start(MapCustomersOSMAct.class, intent);
        MapView mapView = map.findViewById(R.id.map);
        // The first customer marker belongs to customer 1, as the edit intent's user_db_id check
        // below confirms.
        IGeoPoint anna = markerLayers(mapView).get(0).getItem(0).getPoint();
        tapMarker(mapView, anna);

        // Each fromPopup call reopens the popup from the same button, so every entry is tried on a
        // freshly opened popup.
        Intent edit = fromPopup(map, R.id.btnEditCustomer, R.string.mapCustomerEdit);
        assertEquals(CreateUserActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1L, edit.getLongExtra("user_db_id", -1));
        Intent reservations = fromPopup(map, R.id.btnEditCustomer, R.string.mapCustomerReservations);
        assertEquals(SearchRsv_v2.class.getName(), reservations.getComponent().getClassName());
        assertEquals(1L, reservations.getLongExtra("cid", -1));
        // The plus sign of the number shows as %2B because the number is percent-encoded into the
        // URI.
        assertEquals("tel:%2B4930555", fromPopup(map, R.id.btnEditCustomer, R.string.mapCall).getDataString());
        Intent sms = fromPopup(map, R.id.btnEditCustomer, R.string.mapSms);
        assertEquals("smsto:%2B4930555", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("Hello Anna Adams,"));
        // The e-mail entry starts a wrapping intent that carries the mail intent as EXTRA_INTENT,
        // as a chooser does. The recipient array is read from that inner intent.
        Intent mail = fromPopup(map, R.id.btnEditCustomer, R.string.mapEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"anna@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent show = fromPopup(map, R.id.btnEditCustomer, R.string.mapShowOnMap);
        assertEquals(MapItemLocationAct.class.getName(), show.getComponent().getClassName());
        assertEquals(anna.getLatitude(), show.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(anna.getLongitude(), show.getDoubleExtra("lng", 0), 1e-6);
        // The progress view stays visible while the location screen is open and is hidden once its
        // result returns, even a canceled one.
        assertEquals(View.VISIBLE, map.findViewById(R.id.progress).getVisibility());
        shadowOf(map).receiveResult(show, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, map.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aFixShowsTheOwnPositionAndTheArrowToTheNearestCustomer() {
        grantLocation();
        MapCustomersOSMAct map = start(MapCustomersOSMAct.class, fromMainMenu(R.string.calendar_menu_map_customers));
        // This click turns tracking on, so the simulated fix reaches the screen's location
        // listener.
        map.findViewById(R.id.locationClick).performClick();
        fix(52.2, 13.9);

        // Ben Brown (52.199, 13.921) is the nearest customer
        assertEquals(2L, app.getSharedPreferences(app.getPackageName(), 0).getLong(app.getString(R.string.PREF_CTRLOPT_ID), -1));
        // Layer 1 lies above the customers and holds two items for the own position. The first is
        // titled "t" and its latitude is checked; the second's longitude is checked, both against
        // the fix.
        ItemizedIconOverlay<OverlayItem> position = markerLayers(map.findViewById(R.id.map)).get(1);
        assertEquals(2, position.size());
        assertEquals("t", position.getItem(0).getTitle());
        assertEquals(52.2, position.getItem(0).getPoint().getLatitude(), 1e-6);
        assertEquals(13.9, position.getItem(1).getPoint().getLongitude(), 1e-6);
    }

    @Test
    public void theMapTypeAndTheGpsSwitchAreKept() {
        grantLocation();
        MapCustomersOSMAct map = start(MapCustomersOSMAct.class, fromMainMenu(R.string.calendar_menu_map_customers));
        map.findViewById(R.id.locationClick).performClick();
        map.findViewById(R.id.menuButton).performClick();
        // Choosing the map type stores 2 in pref_map_type and starts the screen again; the
        // relaunch intent is taken below.
        choose(map, R.string.mapMenuMapType);
        choose(map, R.string.mapTypeCycled);

        assertEquals(2, app.getSharedPreferences(app.getPackageName(), 0).getInt("pref_map_type", 1));
        assertEquals(4, ThemeUtils.getThemeIndex(app));
        MapCustomersOSMAct relaunched = start(MapCustomersOSMAct.class, shadowOf(map).getNextStartedActivity());
        relaunched.findViewById(R.id.menuButton).performClick();
        // A zoom entry is chosen on the relaunched screen before its tile source is read. The tile
        // source must match the stored type.
        choose(relaunched, R.string.mapMenuZoom13);
        MapView mapView = relaunched.findViewById(R.id.map);
        assertEquals(TileSourceFactory.CYCLEMAP.name(), mapView.getTileProvider().getTileSource().name());

        MapCustomersOSMAct reopened = start(MapCustomersOSMAct.class, fromMainMenu(R.string.calendar_menu_map_customers));
        // A newly opened screen registers its listener with the location manager without another
        // click, so the tracking switch from the first screen was kept. The test reads
        // locationListener directly from the screen.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().contains(reopened.locationListener));
    }

    @Test
    public void choosingTheShownMapTypeWithTrackingOnAndNoFixYetKeepsTheLastPosition() {
        grantLocation();
        // The first screen turns tracking on and receives the fix. The second screen opens with
        // tracking on but gets no new fix, so after the map-type change it must still center on
        // the last position, within 0.01 degrees.
        start(MapCustomersOSMAct.class, fromMainMenu(R.string.calendar_menu_map_customers)).findViewById(R.id.locationClick).performClick();
        fix(52.3, 13.2);
        MapCustomersOSMAct map = start(MapCustomersOSMAct.class, fromMainMenu(R.string.calendar_menu_map_customers));
        map.findViewById(R.id.menuButton).performClick();
        choose(map, R.string.mapMenuMapType);
        choose(map, R.string.mapTypeDrawn);
        assertCenter(map, R.id.map, 52.3, 13.2);
    }

    /** Starts the app and gives the intent that its menu entry with that title starts. */
    static Intent fromMainMenu(int title) {
        // Every call builds a new main screen, and the menu is created in a RoboMenu. The handler
        // of the entry whose title matches is called directly; contentEquals is used because menu
        // titles are CharSequence.
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (main.getString(title).contentEquals(menu.getItem(i).getTitle())) main.onOptionsItemSelected(menu.getItem(i));
        }
        // Returns null if no entry matched, since nothing was started; if several matched, the
        // first started intent is returned.
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs work the screen posted while it was being created, such as marker loading, before
        // the test looks at it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The marker layers of the map, bottom first. */
    @SuppressWarnings("unchecked")
    static List<ItemizedIconOverlay<OverlayItem>> markerLayers(MapView map) {
        List<ItemizedIconOverlay<OverlayItem>> layers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) layers.add((ItemizedIconOverlay<OverlayItem>) overlay);
        }
        return layers;
    }

    /** Waits until the map's moves have ended, draws the screen as the device does and checks the map's center. */
    static void assertCenter(Activity activity, int map, double latitude, double longitude) {
        View screen = activity.getWindow().getDecorView();
        // An hour of looper time is far longer than any animated move. The bitmap matches the
        // decor view's size, so the whole laid-out screen is drawn once before the center is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        IGeoPoint center = ((MapView) activity.findViewById(map)).getMapCenter();
        assertEquals(latitude, center.getLatitude(), 1e-2);
        assertEquals(longitude, center.getLongitude(), 1e-2);
    }

    /** Taps the map at that pixel, as a finger does; the map confirms a tap after the double-tap time. */
    static void tap(MapView map, int x, int y) {
        // Drawing first lets the projection use the current size and center before the touch. Down
        // and up at the same pixel 50 ms apart form a tap, and 500 ms is longer than the usual 300
        // ms double-tap timeout.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Taps just above the point, on the marker that stands on it. */
    static void tapMarker(MapView map, IGeoPoint point) {
        Point pixel = map.getProjection().toPixels(point, null);
        // For a point at pixel (200, 300) the tap goes to (200, 295).
        tap(map, pixel.x, pixel.y - 5);
    }

    /** Picks the entry with that label in the list dialog shown last (the map menus). */
    static void choose(Activity activity, int label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Labels are matched as strings against the dialog's items. A label that is missing gives
        // index -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(activity.getString(label)));
        // Lets the dialog close and the choice's posted work run before the next step.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Opens the popup with the button of that id, clicks its entry with that label; the intent that starts. */
    static Intent fromPopup(Activity activity, int opener, int label) {
        activity.findViewById(opener).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        Screens.withText(popup.getContentView(), activity.getString(label)).performClick();
        ShadowLooper.idleMainLooper();
        // Returns null when the clicked entry starts nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Another app on the device that handles the action for the scheme (a dialer, a messenger). */
    static void installApp(String action, String scheme) throws Exception {
        // Only the component name has to exist in the package manager; the action string also
        // serves as its class name.
        ComponentName other = new ComponentName("other.app", action);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents resolve only to filters with CATEGORY_DEFAULT, so without it
        // the registered handler would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    static void grantLocation() {
        // Grants both fine and coarse location, so the screens' location requests pass their
        // permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The GPS reports that position. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time. simulateLocation hands it to the registered
        // listeners, and idling runs whatever they post.
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }
}
