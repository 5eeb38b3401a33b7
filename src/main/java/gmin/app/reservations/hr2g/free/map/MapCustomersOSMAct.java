/*
 * Shows an osmdroid map with reservation markers, the device's GPS position and an arrow marker
 * turned toward the nearest stored record, plus a menu for zoom, marker scale, screenshot sharing,
 * map type and screen brightness. onCreate sets up the tile cache paths, the MapView, the tile
 * overlays and the buttons, then runs addTileOverlay and applyIntentLocation. onStart centers the
 * map and calls reloadOverlays(true), and onResume restarts GPS updates. Each accepted fix passes
 * through locationListener, which stores the position, scans all records for the nearest one and
 * writes it to shared preferences. It then posts reloadOverlays(false), which rebuilds every
 * overlay and calls refreshMarkers, and refreshMarkers reads that nearest point back from the same
 * preferences. The listener, overlay rebuilds and menu handlers share currentLat, currentLng,
 * currentLocation, gpsActive, markerScale, targetLat and targetLng.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.reservations.cache.ActivityBanner;
import app.reservations.cache.ContactActions;
import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DatabaseInitializer;
import cache.ResourceHelper;
import common.FeatureFlags;
import app.reservations.cache.PermissionHelper;
import app.reservations.cache.ReservationRecord;
import app.reservations.cache.ReservationDataLoader;
import app.reservations.cache.ThemeUtils;

import maps.MapCacheHelper;
import popup.PopupBuilder;

import gmin.app.reservations.hr2g.free.CreateUserActivity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.StoragePaths;
import gmin.app.reservations.hr2g.free.srch2.SearchRsv_v2;

import maps.ActionDialog;
import maps.BearingMarkerView;
import maps.CustomerTileOverlay;
import maps.DefaultMapSettings;
import maps.MapSettings;
import maps.MenuDialog;

import dialogs.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapCustomersOSMAct extends ComponentActivity {

    private static final GeoPoint DEFAULT_CENTER = new GeoPoint(53.127998352050781, 18.013999938964844);
    private static final GeoPoint BERLIN_CENTER = new GeoPoint(52.517398834228516, 13.4054002761840820);


    /**
     * Window decor view, assigned in onCreate; hideSystemUi and the layout listener call methods
     * on it, so neither may run before onCreate has set it.
     */
    View decorView;

    /**
     * Created in onCreate before applyIntentLocation runs; every gesture overlay and marker
     * overlay built here is given this proxy, so it must be set before the first of them is built.
     */
    private DefaultResourceProxyImpl resourceProxy;
    private final boolean enabled = false;
    /**
     * Supplies the tile source and the min and max zoom; the zoom buttons return early while it is
     * null.
     */
    MapSettings mapSettings = null;

    private MapView mapView;

    /**
     * Replaced by defaultZoom in onCreate before the first setZoom, so the map does not start at
     * 13.
     */
    int zoomLevel = 13;
    /**
     * Parsed in onCreate from the stored zoom setting; if that value is missing or not an integer
     * the exception is swallowed and this keeps 0.
     */
    int configuredZoom;

    /**
     * Whether GPS tracking is on. It starts from the "gpe" extra, may be replaced in
     * applyIntentLocation by the stored setting, and is switched by setGpsEnabled. While false the
     * listener ignores fixes and refreshMarkers draws no position markers.
     */
    boolean gpsActive = false;
    /**
     * Bearing of the last fix that carried one; a fix without a bearing leaves the previous value
     * in place.
     */
    float bearing = 0;
    /**
     * Copy of the last accepted fix, null until the listener receives one; both the position
     * marker and the arrow marker are drawn only once it is set.
     */
    Location currentLocation = null;
    /**
     * Cycles 1, 2, 3 through the menu; it scales the MapView itself and picks which marker size
     * resources refreshMarkers uses.
     */
    float markerScale = 1;

    /**
     * Clock time in ms before which refreshMarkers does not move the map to the position. A scroll
     * at 1,000,000 ms sets it to 1,010,000 ms, so following resumes with the first refresh after
     * ten seconds.
     */
    long suppressTrackUntil = 0;

    /**
     * Value 1 turns on the gesture overlay, the tile overlay from addTileOverlay and centered
     * marker hotspots.
     */
    private int mapMode = 1;
    private Drawable markerIcon = null;

    /**
     * Item list handed to the ItemizedIconOverlay built in refreshMarkers; the position marker is
     * appended and the arrow marker is inserted at index 0, ahead of it.
     */
    private ArrayList overlayItems = new ArrayList<OverlayItem>();
    /**
     * Current marker overlay. refreshMarkers takes it off the map before building a replacement,
     * and it stays null until refreshMarkers is first called with a non-null location.
     */
    private ItemizedIconOverlay markerOverlay;
    /**
     * Passed on every reload to ReservationMapHelper.showReservationMarkers.
     */
    HashMap markerIds = new HashMap<>();


    /**
     * Obtained in onCreate; setGpsEnabled returns without changing anything while it is null.
     */
    LocationManager locationManager = null;

    /**
     * Zoom level applied to the map in onCreate.
     */
    int defaultZoom = 11;
    /**
     * Opened in onCreate and closed in onDestroy; the nearest-record scan, the reservation markers
     * and the popup queries all read through it.
     */
    DatabaseHelper customerDb;

    /**
     * The activity itself, kept so anonymous listeners can pass it where a Context or Activity is
     * needed.
     */
    ComponentActivity activity = this;

    /**
     * Built while the activity is constructed on the main thread, so Runnables posted to it touch
     * views on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * A -1/-1 pair means no fix has been received yet; the listener sets both values on each
     * accepted fix.
     */
    double currentLat = -1;
    double currentLng = -1;
    /**
     * Target from the "lat"/"lng" extras or the stored last position; a -1/-1 pair means there is
     * none.
     */
    double targetLat = -1;
    double targetLng = -1;

    /**
     * Handles MenuDialog choices, where message.arg1 holds the id of the chosen item. It puts the
     * system bars back into immersive mode before acting and returns false in every case.
     */
    Handler.Callback menuCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            hideSystemUi();

            IMapController mc;
            MapView map;
            switch (message.arg1) {

                case R.id.menuItemZoom13:

                    // The map is looked up by id in each zoom case, and a missing view skips the
                    // change; the same pattern is used for zoom 15 and 18.
                    map = (MapView) findViewById(R.id.map);
                    if (map == null)
                        break;

                    mc = map.getController();
                    mc.setZoom(13);
                    break;

                case R.id.menuItemZoom15:

                    map = (MapView) findViewById(R.id.map);
                    if (map == null)
                        break;

                    mc = map.getController();
                    mc.setZoom(15);
                    break;

                case R.id.menuItemZoom18:

                    map = (MapView) findViewById(R.id.map);
                    if (map == null)
                        break;

                    mc = map.getController();
                    mc.setZoom(18);
                    break;

                case R.id.topActivityLinearLayoutResolution:

                    map = (MapView) findViewById(R.id.map);
                    if (map == null)
                        break;

                    // Cycle example: 1 becomes 2, 2 becomes 3, and 3 (or any other value) becomes
                    // 1.
                    if (markerScale == 1) {
                        markerScale = 2;
                    } else if (markerScale == 2) {
                        markerScale = 3;
                    } else {
                        markerScale = 1;
                    }

                    // Scales the whole MapView view, not only the markers; refreshMarkers also
                    // picks the size resource from this value.
                    map.setScaleX(markerScale);
                    map.setScaleY(markerScale);

                    // Both coordinates must be set before markers are redrawn here, so a target of
                    // 52.5 and -1 is not redrawn.
                    if (targetLat != -1 && targetLng != -1) {
                        Location targetLoc = new Location(LocationManager.GPS_PROVIDER);
                        targetLoc.setLatitude(targetLat);
                        targetLoc.setLongitude(targetLng);
                        refreshMarkers(targetLoc, 0);
                    }

                    break;

                case R.id.menuItemShareLocation:

                    // Hides the controls and switches the tile overlays to type 5 before the view
                    // is drawn into the bitmap, so the capture holds no buttons; onResume switches
                    // back through setScreenshotMode(false).
                    setScreenshotMode(true);

                    View v = findViewById(R.id.top);
                    // The bitmap has the view's current size; Bitmap.createBitmap throws if the
                    // view has not been laid out and its width or height is 0.
                    Bitmap bmp = Bitmap.createBitmap(
                            v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(bmp);
                    v.draw(cv);

                    MessageDialog dial = new MessageDialog(activity);
                    dial.setScreenType(1);
                    dial.showScreenshot(getString(R.string.gmAlertConfirm), bmp);

                    break;

                case R.id.menuItemMapType:

                    hideSystemUi();

                    // The map-type dialog opens 200 ms later from the UI handler, after
                    // hideSystemUi has run.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            ActionDialog.show(activity, new Handler.Callback() {

                                @Override
                                public boolean handleMessage(Message message) {

                                    // switchTo holds the map type for ResourceHelper.applyMapType;
                                    // -1 means the choice does not change screens.
                                    int switchTo = -1;

                                    // Map-type buttons map to types 1 to 4; any other button
                                    // leaves switchTo at -1.
                                    switch (message.arg1) {

                                        case R.id.AlrertDialogButtonMapTypeDrawn:
                                            switchTo = 1;
                                            break;

                                        case R.id.AlrertDialogButtonMapTypeCycled:
                                            switchTo = 2;
                                            break;

                                        case R.id.AlrertDialogButtonMapTypeTransport:
                                            switchTo = 3;
                                            break;

                                        case R.id.AlrertDialogButtonMapTypeReference:
                                            switchTo = 4;
                                            break;

                                        case R.id.AlrertDialogButtonMapBrightnessMenu:

                                            // requestWriteSettings returns true when it had to
                                            // open the system permission screen; only when the
                                            // permission is already granted is the brightness
                                            // panel shown with the current value.
                                            if (true != requestWriteSettings(getApplicationContext())) {
                                                hideSystemUi();
                                                updateBrightnessDisplay();
                                                findViewById(R.id.menuDialog).setVisibility(View.VISIBLE);
                                            }

                                            // The brightness choice returns here, so it never
                                            // reaches the map-type switch or the overlay calls
                                            // below.
                                            return true;
                                    }

                                    if (switchTo != -1) {

                                        Intent intent = null;

                                        // Intent for a new instance of this same activity class,
                                        // carrying the GPS flag and, if present, the original
                                        // lat/lng extras.
                                        intent = new Intent(activity, activity.getClass());
                                        intent.putExtra("gpe", gpsActive);

                                        if (getIntent() != null && getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
                                            intent.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
                                            intent.putExtra("lng", getIntent().getDoubleExtra("lng", -1));
                                        }

                                        // When applyMapType returns true it has dealt with the
                                        // switch and nothing more happens here; otherwise the tile
                                        // overlay and gesture overlay are added again below.
                                        if (true == ResourceHelper.applyMapType(activity, switchTo, intent)) {

                                            // ok, poszlo
                                            return true;
                                        }
                                    }

                                    // Adds a further CustomerTileOverlay and gesture overlay
                                    // without removing the earlier ones; the map's overlay list is
                                    // only cleared by the next reloadOverlays.
                                    addTileOverlay();
                                    applyIntentLocation();

                                    return false;
                                }
                            });
                        }
                    }, 200);

                    break;
            }

            return false;
        }
    };

    /**
     * Returns true when WRITE_SETTINGS is not granted and the system screen for it has been
     * opened; callers stop on true, so brightness changes happen only once the permission is held.
     */
    private boolean requestWriteSettings(Context context) {

        boolean canWrite = Settings.System.canWrite(getApplicationContext());

        if (!canWrite) {
            // go config
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivity(intent);

            return true;
        }

        return false;
    }

    /**
     * Puts the window into immersive full-screen mode; theme mode 1 also adds
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, the only difference between the two flag sets.
     */
    private void hideSystemUi() {

        if (ThemeUtils.getThemeMode(activity) == 1) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }

        decorView.invalidate();
    }

    /**
     * Requires mapView, resourceProxy and locationManager to be set and adds a new gesture overlay
     * on each call. The GPS state is settled before the target is read because refreshMarkers
     * draws position markers only while gpsActive is true.
     */
    private void applyIntentLocation() {

        // touch event logic
        if (mapMode == 1) {

            // Draws nothing. It closes the brightness panel on a tap and pauses position following
            // on a scroll, and returns false so the map still handles the gesture.
            Overlay ol = new Overlay(resourceProxy) {
                @Override
                protected void draw(Canvas c, MapView osmv, boolean shadow) {
                }

                @Override
                public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
                    super.onSingleTapConfirmed(event, mapView);

                    hideSystemUi();

                    findViewById(R.id.menuDialog).setVisibility(View.GONE);

                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                    super.onScroll(e1, e2, distanceX, distanceY, mapView);

                    // pause following the position for a while after the user moved the map
                    suppressTrackUntil = System.currentTimeMillis() + 10000L;

                    return false;
                }
            };

            mapView.getOverlays().add(ol);
        }

        LinearLayout locationBar = findViewById(R.id.locationClick);
        locationBar.setVisibility(View.VISIBLE);

        // ************** GPS Icon

        if (DatabaseInitializer.getValue(activity, activity.getString(R.string.DB_W_CTRLOPT_BASE_GPS)) != null) {
            // The stored GPS setting overrides the "gpe" extra read in onCreate; if the stored
            // value is null the extra's value stays.
            if (DatabaseInitializer.getValue(activity, activity.getString(R.string.DB_W_CTRLOPT_BASE_GPS)).equals("1")) {
                gpsActive = true;
            } else {
                gpsActive = false;
            }
        }

        // setGpsEnabled(true) returns early while the location permission is being requested;
        // onRequestPermissionsResult calls it again when the request succeeds.
        if (gpsActive) {
            setGpsEnabled(true);
        } else {
            setGpsEnabled(false);
        }

        // ************** Intent Location

        targetLat = -1;
        targetLng = -1;

        // Intent extras take priority; only when both are missing or -1 is the stored "lat,lng"
        // string from the listener used.
        if (activity.getIntent() != null && activity.getIntent().hasExtra("lat") && activity.getIntent().hasExtra("lng")) {
            targetLat = activity.getIntent().getDoubleExtra("lat", -1);
            targetLng = activity.getIntent().getDoubleExtra("lng", -1);
        }

        if (targetLat == -1 && targetLng == -1) {

            String lastLatLng = DatabaseInitializer.getValue(activity, activity.getString(R.string.DB_W_CTRLOPT_LAST_LAT_LNG));
            if (lastLatLng != null) {
                if (lastLatLng.contains(",")) {
                    // Example: "52.1,18.0" splits into two parts and gives 52.1 and 18.0;
                    // "52.1,abc" throws on parsing and resets both to -1; a string with no comma
                    // or three parts leaves both at -1.
                    String[] parts = lastLatLng.split(",");
                    if (parts.length == 2) {
                        try {
                            targetLat = Double.parseDouble(parts[0]);
                            targetLng = Double.parseDouble(parts[1]);
                        } catch (Exception e) {
                            targetLat = -1;
                            targetLng = -1;
                        }
                    }
                }
            }
        }

        // Here one coordinate other than -1 is enough to redraw, unlike the menu's scale case,
        // which needs both.
        if (targetLat != -1 || targetLng != -1) {
            Location targetLoc = new Location(LocationManager.GPS_PROVIDER);
            targetLoc.setLatitude(targetLat);
            targetLoc.setLongitude(targetLng);
            refreshMarkers(targetLoc, 0);
        }

    }

    /**
     * Rebuilds the position and bearing markers. The loc argument decides whether markers are
     * drawn; the position comes from currentLat and currentLng (from loc before the first fix), and
     * the rotation of the position marker comes from currentLocation, not from the bearing argument.
     */
    private void refreshMarkers(Location loc, float bearing) {

        // Will hold the nearest record's coordinates read from preferences; the listener writes
        // them and onDestroy resets them to -1.
        Location targetLoc = new Location(LocationManager.GPS_PROVIDER);

        // The old overlay is emptied and taken off the map first, so this method never leaves two
        // marker overlays of its own on the map.
        if (markerOverlay != null) {
            markerOverlay.removeAllItems();
        }

        if (markerOverlay != null) {
            mapView.getOverlays().remove(markerOverlay);
        }

        GeoPoint point = null;
        // Position markers need both a location argument and tracking switched on; setGpsEnabled
        // passes null, so after a GPS toggle no position markers are built.
        if (loc != null && gpsActive) {

            // before the first fix currentLat and currentLng are unset (-1/-1), so loc is used
            point = (currentLat == -1 && currentLng == -1) ? new GeoPoint(loc.getLatitude(), loc.getLongitude()) : new GeoPoint(currentLat, currentLng);

            // The map follows the position unless a scroll within the last ten seconds has pushed
            // suppressTrackUntil into the future.
            if (System.currentTimeMillis() > suppressTrackUntil) {
                mapView.getController().animateTo(point);
            }

            // ************** current position marker

            OverlayItem marker = new OverlayItem("a", "n", point);

            if (mapMode == 1) {
                // currentLocation is set only by the listener, so before the first fix no position
                // marker is drawn even when loc is given.
                if (currentLocation != null) {
                    marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    // Rotated by the fix's own bearing; Location.getBearing returns 0 when the fix
                    // has no bearing, so such a marker points north.
                    BearingMarkerView bearingMarker = new BearingMarkerView(activity, currentLocation.getBearing());

                    int sizeRes;

                    // Any markerScale other than 1 or 2 uses the third size; the same rule picks
                    // the arrow size below.
                    if (markerScale == 1) sizeRes = R.dimen.gmMarkerCenter;
                    else if (markerScale == 2) sizeRes = R.dimen.gmMarkerCenterRed2;
                    else sizeRes = R.dimen.gmMarkerCenterRed3;

                    int markerWidth = activity.getResources().getDimensionPixelSize(sizeRes);
                    int markerHeight = activity.getResources().getDimensionPixelSize(sizeRes);

                    // The image is loaded and scaled to a square of the chosen size on every
                    // refresh.
                    bearingMarker.setImageBitmap(Bitmap.createScaledBitmap(
                            ThemeUtils.loadBitmap(activity, R.drawable.center1024), markerWidth, markerHeight, true));

                    marker.setMarker(bearingMarker.getDrawable());
                    marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                    overlayItems.add(marker);
                }
            }
        }

        // The package-named preferences file, the same file the listener and onDestroy write.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        // getFloat falls back to -1 when no nearest record has been stored, which the check below
        // treats as none.
        targetLoc.setLatitude(prefs.getFloat(getString(R.string.PREF_CTRLOPT_LAT), -1));
        targetLoc.setLongitude(prefs.getFloat(getString(R.string.PREF_CTRLOPT_LNG), -1));

        // ************** marker pointing to the nearest customer


        if (loc != null && gpsActive) {

            if (currentLocation != null) {
                // No arrow is drawn while both stored coordinates are -1, which holds when no
                // record exists or after onDestroy has reset them.
                if (targetLoc.getLatitude() != -1 || targetLoc.getLongitude() != -1) {

                    Location ownLoc = new Location(LocationManager.GPS_PROVIDER);
                    ownLoc.setLatitude(currentLat);
                    ownLoc.setLongitude(currentLng);
                    // Initial bearing in degrees east of true north from the own position to the
                    // record; a record due east gives about 90.
                    float bear = ownLoc.bearingTo(targetLoc);

                    // Placed on the same point as the position marker, so the arrow sits on the
                    // position and shows only the direction.
                    OverlayItem marker = new OverlayItem("t", "n", point);

                    if (mapMode == 1) {
                        marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    }

                    BearingMarkerView bearingMarker = new BearingMarkerView(activity, bear);

                    int sizeRes;

                    if (markerScale == 1) sizeRes = R.dimen.gmMarkerNormal;
                    else if (markerScale == 2) sizeRes = R.dimen.gmMarkerNormalRed2;
                    else sizeRes = R.dimen.gmMarkerNormalRed3;

                    int markerWidth = activity.getResources().getDimensionPixelSize(sizeRes);
                    int markerHeight = activity.getResources().getDimensionPixelSize(sizeRes);

                    bearingMarker.setImageBitmap(Bitmap.createScaledBitmap(
                            ThemeUtils.loadBitmap(activity, R.drawable.marker1024), markerWidth, markerHeight, true));

                    marker.setMarker(bearingMarker.getDrawable());
                    // Inserted at index 0, ahead of the position marker in the item list.
                    overlayItems.add(0, marker);
                }
            }
        }

        // With a null loc no new overlay is built, so the previous overlay object, already cleared
        // by removeAllItems above, is what gets added back.
        if (loc != null) {

            markerOverlay = new ItemizedIconOverlay(overlayItems,

                new ItemizedIconOverlay.OnItemGestureListener() {
                    // Both gesture callbacks return true, which consumes taps and long presses on
                    // markers without any further action.
                    @Override
                    public boolean onItemSingleTapUp(int index, Object item) {
                        return handleSingleTap(index, (OverlayItem) item);
                    }

                    @Override
                    public boolean onItemLongPress(int index, Object item) {
                        return handleLongPress(index, (OverlayItem) item);
                    }

                    public boolean handleSingleTap(int index, OverlayItem item) {
                        // by default, do nothing
                        return true;
                    }

                    public boolean handleLongPress(int index, OverlayItem item) {
                        // by default, do nothing
                        return true;
                    }
                }, resourceProxy);
        }

        if (markerOverlay != null) {
            mapView.getOverlays().add(markerOverlay);
        }


        // Posted so the redraw runs after the overlay changes made in this pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Every result, including those from CreateUserActivity and MapItemLocationAct, hides the
     * spinner shown before the launch and forces a full overlay reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        RelativeLayout prg = findViewById(R.id.progress);
        prg.setVisibility(View.GONE);

        reloadOverlays(true);
    }

    /**
     * Id of the record whose popup is open; showCustomerMenu sets it before any popup button can
     * call handleCustomerAction, which reads it; -1 before any popup.
     */
    long menuCustId = -1;

    /**
     * Returns without work before onCreate has set mapView; "all" is passed on as forceReload to
     * showReservationMarkers.
     */
    public void reloadOverlays(boolean all) {

        if (mapView == null) {
            return;
        }

        // runs the loading step directly; the work itself is posted to the UI handler
        new MapLoadTask(activity, all).loadOverlays();
    }

    /**
     * AsyncTask whose execute path would show the spinner in onPreExecute and hide it in
     * onPostExecute. reloadOverlays calls only loadOverlays, so on that path the spinner is not
     * toggled.
     */
    class MapLoadTask extends AsyncTask<Void, String, Integer> {

        /**
         * Shadows the outer activity field; outerActivity() reaches the enclosing instance.
         */
        Activity activity;
        boolean forceReload;

        public MapLoadTask(Activity activity, boolean forceReload) {
            this.activity = activity;
            this.forceReload = forceReload;
        }

        String statusText = "";
        String statusDetail = "";

        @Override
        protected void onPreExecute() {

            // Without an activity there is no progress view to show.
            if (activity == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {

                    RelativeLayout prg = (RelativeLayout) activity.findViewById(R.id.progress);
                    prg.setVisibility(View.VISIBLE);
                }
            });
        }

        protected void hideProgress(Integer result) {

            if (activity == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {

                    RelativeLayout prg = (RelativeLayout) activity.findViewById(R.id.progress);
                    prg.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Returns 1 on every path. The rebuild is posted to the handler, so the try block catches
         * only failures in posting; exceptions thrown by the Runnable happen later on the UI
         * thread and are not caught here.
         */
        protected Integer loadOverlays(Void... params) {

            Activity activity = this.activity;

            if (activity == null) {
                return 1;
            }

            try {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Same gesture overlay as in applyIntentLocation; clearing the overlay
                        // list also removes the earlier one, so this fresh one replaces it.
                        Overlay ol = new Overlay(resourceProxy) {
                            @Override
                            protected void draw(Canvas c, MapView osmv, boolean shadow) {
                            }

                            @Override
                            public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
                                super.onSingleTapConfirmed(event, mapView);

                                hideSystemUi();

                                findViewById(R.id.menuDialog).setVisibility(View.GONE);

                                return false;
                            }

                            @Override
                            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                                super.onScroll(e1, e2, distanceX, distanceY, mapView);

                                // pause following the position for a while after the user moved the map
                                suppressTrackUntil = System.currentTimeMillis() + 10000L;

                                return false;
                            }
                        };

                        // Clearing drops every overlay on the map, CustomerTileOverlay instances
                        // and the previous marker overlay included; afterwards the map holds the
                        // gesture overlay, the new tile overlay and markers that
                        // showReservationMarkers adds, and what refreshMarkers adds.
                        mapView.getOverlays().clear();
                        mapView.getOverlays().add(ol);

                        // Adds the reservation markers for the current scale; a forceReload of
                        // true comes from onStart and onActivityResult, false from the location
                        // listener.
                        ReservationMapHelper.showReservationMarkers(activity, outerActivity().customerDb,
                                handler, mapView, resourceProxy, outerActivity().markerIds, markerScale, forceReload);

                        // Before the first fix currentLocation is null, so only the old cleared
                        // marker overlay, if any, is put back.
                        refreshMarkers(currentLocation, bearing);

                        // Saves the map center under the keys onStart reads, so the next onStart
                        // centers there.
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        float lat = (float) mapView.getMapCenter().getLatitude();
                        float lng = (float) mapView.getMapCenter().getLongitude();
                        editor.putFloat("lkmca", lat);
                        editor.putFloat("lkmco", lng);
                        editor.commit();
                    }
                });

            } catch (Exception e) {
            }

            return 1;
        }

        /**
         * If the task were executed this would run on a worker thread; the handler post in
         * loadOverlays moves the view work back to the UI thread.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            return loadOverlays(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideProgress(result);
        }

        /**
         * Explicit outer reference, needed because the inner activity field shadows the outer one.
         */
        final MapCustomersOSMAct outerActivity() {
            return MapCustomersOSMAct.this;
        }

    }

    /**
     * Shows "Auto" with an icon when brightness mode is automatic, otherwise a percentage of the
     * 0–255 brightness value.
     */
    private void updateBrightnessDisplay() {

        if (Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {

            ((TextView) findViewById(R.id.menuBrightnessText)).setText("Auto");
            ((ImageView) findViewById(R.id.menuBrightnessIcon)).setImageResource(R.drawable.ic_auto_white_24dp);

        } else {

            // Integer math: 128 gives 12800 / 255 = 50, so "50%"; 255 gives "100%"; the fallback
            // value 1 gives "0%".
            int br = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 1);

            ((TextView) findViewById(R.id.menuBrightnessText)).setText((br * 100) / 255 + "%");
            ((ImageView) findViewById(R.id.menuBrightnessIcon)).setImageResource(0);

        }
    }

    /**
     * Adds one more tile overlay in map mode 1 only, configured with the stored map type and
     * current zoom; addTileOverlay does not remove existing ones.
     */
    private void addTileOverlay() {

        if (mapMode != 1) {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        LinearLayout locationBar = findViewById(R.id.locationClick);

        // ARGB color with alpha 0x0A, a nearly transparent black behind the location bar.
        locationBar.setBackgroundColor(0x0A000000);

        CustomerTileOverlay tilesOverlay = new CustomerTileOverlay(mapView.getTileProvider(), activity);
        tilesOverlay.configure(
                1, prefs.getInt(getString(R.string.PREF_MAP_NORMAL_HEIGHT), 1), mapView.getZoomLevel());

        mapView.getOverlays().add(tilesOverlay);
        mapView.invalidate();
    }

    /**
     * Reconfigures every tile overlay for the current zoom; screenshot mode uses map type 5, otherwise
     * the stored map type, 1 by default.
     */
    private void updateOverlayZooms(boolean screenshotMode) {

        // Every CustomerTileOverlay is reconfigured because several can be on the map at once, one
        // from onCreate and one from each addTileOverlay call.
        for (Overlay overlay : mapView.getOverlays()) {

            if (overlay instanceof CustomerTileOverlay) {

                int mapType = 5;

                if (!screenshotMode) {
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    mapType = prefs.getInt(getString(R.string.PREF_MAP_NORMAL_HEIGHT), 1);
                }

                ((CustomerTileOverlay) overlay).configure(1, mapType, mapView.getZoomLevel());
            }
        }
    }

    /**
     * Starts or stops GPS updates, stores the choice as "1" or "0", swaps the location bar icon
     * and then refreshes the markers. It does nothing while locationManager is null.
     */
    private void setGpsEnabled(boolean enable) {

        if (locationManager == null) {
            return;
        }

        if (enable) {
            // A true result means a permission request is pending; GPS stays as it was until
            // onRequestPermissionsResult calls this again.
            if (true == PermissionHelper.requestPermission(this, handler, 2)) {
                return;
            }

            LocationManager mlocManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            try {
                // If the GPS provider is off, the system location settings open 800 ms later, but
                // updates are still requested below.
                if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    // Local handler shadowing the field, created on the calling thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }, 800);
                }
            } catch (Exception e) {

            }

            try {
                // Updates at most every 4 ms and after 5 m of movement. A SecurityException leaves
                // gpsActive, the stored setting and the icon unchanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5, locationListener);
                DatabaseInitializer.setValue(activity, activity.getString(R.string.DB_W_CTRLOPT_BASE_GPS), "1");
                gpsActive = true;

                ImageView statusIcon = findViewById(R.id.locationClickStatusIcon);
                int iconId = ThemeUtils.resolveResourceId(activity, R.attr.gmLocationBar);
                statusIcon.setImageResource(iconId);

            } catch (SecurityException e) {
            }
        } else {
            locationManager.removeUpdates(locationListener);
            DatabaseInitializer.setValue(activity, activity.getString(R.string.DB_W_CTRLOPT_BASE_GPS), "0");
            gpsActive = false;

            ImageView statusIcon = findViewById(R.id.locationClickStatusIcon);
            int iconId = ThemeUtils.resolveResourceId(activity, R.attr.gmLocationMarker);
            statusIcon.setImageResource(iconId);
        }

        // With a null location refreshMarkers only clears the marker items; the position markers
        // return with the next fix.
        refreshMarkers(null, 0);
    }

    /**
     * For each fix while tracking is on, it stores the position, saves it as a "lat,lng" string
     * for applyIntentLocation, scans every record for the nearest one and writes its id and
     * coordinates to preferences. It then posts a full overlay reload, which runs a database query
     * and a rebuild on every accepted fix.
     */
    final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {

            if (!gpsActive) {
                return;
            }

            currentLat = location.getLatitude();
            currentLng = location.getLongitude();

            if (currentLocation == null) {
                currentLocation = new Location(LocationManager.GPS_PROVIDER);
            }

            currentLocation.set(location);

            DatabaseInitializer.setValue(activity, activity.getString(R.string.DB_W_CTRLOPT_LAST_LAT_LNG),
                    location.getLatitude() + "," + location.getLongitude());

            // find the nearest customer to the current position

            long nearestId = -1;
            float nearestLat = -1;
            float nearestLng = -1;
            // Float.MAX_VALUE lets the first record always win; strict "<" keeps the earlier
            // record on ties, so distances 120, 80, 80 pick the second record.
            float distance = Float.MAX_VALUE;
            Location locationBase = new Location(LocationManager.GPS_PROVIDER);

            ArrayList<ReservationRecord> records = ReservationDataLoader.queryAllRideRecords(activity, customerDb);
            for (ReservationRecord record : records) {

                locationBase.setLatitude(record.getValues().getAsFloat(getString(R.string.DBT_CUSTOMERS_h_DIRLAT)));
                locationBase.setLongitude(record.getValues().getAsFloat(getString(R.string.DBT_CUSTOMERS_h_DIRLNG)));

                if (currentLocation.distanceTo(locationBase) < distance) {
                    distance = currentLocation.distanceTo(locationBase);
                    nearestId = record.getId();
                    nearestLat = record.getValues().getAsFloat(getString(R.string.DBT_CUSTOMERS_h_DIRLAT));
                    nearestLng = record.getValues().getAsFloat(getString(R.string.DBT_CUSTOMERS_h_DIRLNG));
                }
            }

            // With no records the id stays -1 and both coordinates are forced to -1, which
            // refreshMarkers treats as no arrow.
            if (nearestId == -1) {
                nearestLat = -1;
                nearestLng = -1;
            }

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously, so the values are stored before the posted reload reads
            // them in refreshMarkers.
            editor.putLong(getString(R.string.PREF_CTRLOPT_ID), nearestId);
            editor.putFloat(getString(R.string.PREF_CTRLOPT_LAT), nearestLat);
            editor.putFloat(getString(R.string.PREF_CTRLOPT_LNG), nearestLng);
            editor.commit();

            handler.post(new Runnable() {
                @Override
                public void run() {

                    Location loc = location;
                    float bear = bearing;

                    if (loc == null) {
                        return;
                    }

                    // The -1,-1 pair (no fix) and the 0,0 position are not drawn; onResume
                    // replays currentLat and currentLng only once a fix has set them.
                    if (loc.getLatitude() == -1 && loc.getLongitude() == -1) {
                        return;
                    }

                    if (loc.getLatitude() == 0 && loc.getLongitude() == 0) {
                        return;
                    }

                    // Only a fix that carries a bearing updates the field; otherwise the last
                    // bearing stays.
                    if (loc.hasBearing()) {
                        bear = loc.getBearing();
                        bearing = bear;
                    }

                    // Rebuilds every overlay but keeps cached reservation markers, since
                    // forceReload is false.
                    reloadOverlays(false);
                }
            });

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Hides or restores the back button, location bar and menu button and switches the tile
     * overlays between type 5 and the stored map type.
     */
    private void setScreenshotMode(boolean enable) {

        if (enable) {

            findViewById(R.id.back).setVisibility(View.GONE);
            findViewById(R.id.top).setBackgroundResource(R.drawable.tiles_background);

            findViewById(R.id.backCont).setVisibility(View.GONE);

            findViewById(R.id.locationClick).setVisibility(View.GONE);

            findViewById(R.id.menuButton).setVisibility(View.GONE);

            updateOverlayZooms(true);

        } else {

            findViewById(R.id.back).setVisibility(View.VISIBLE);
            findViewById(R.id.top).setBackgroundResource(ThemeUtils.resolveResourceId(activity, R.attr.gmSemitransparent));

            findViewById(R.id.backCont).setVisibility(View.VISIBLE);

            findViewById(R.id.locationClick).setVisibility(View.VISIBLE);

            findViewById(R.id.menuButton).setVisibility(View.VISIBLE);

            updateOverlayZooms(false);
        }
    }

    /**
     * Reapplies the view theme and registers the layout listener again; it removes itself after
     * one run, so the margins are recomputed once per change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ThemeUtils.applyViewTheme(activity, R.id.top);

        if (layoutListener != null) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.map);
        ThemeUtils.applyViewTheme(this, R.id.top);

        decorView = getWindow().getDecorView();

        // Runs once per registration and removes itself first. It pushes the menu button and
        // location bar down to the top of the visible frame and sets the bottom padding of the
        // back container.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = decorView.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(layoutListener);

                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                final int[] viewIds = new int[]{R.id.menuButton, R.id.locationClick};
                for (int viewId : viewIds) {
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(viewId).getLayoutParams();
                    // r.top is the space above the visible frame, so a frame starting at 63 px
                    // gives both views a top margin of 63 px.
                    params.topMargin = r.top;
                    findViewById(viewId).setLayoutParams(params);
                }

                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int originalHeight = size.y;

                if (r.bottom - originalHeight - r.top <= 0) {
                    getResources().getDimensionPixelSize(R.dimen.gmBackIntendWidth);
                }

                // Padding of gmBackIntendWidth on the left, right and bottom with no top padding;
                // the bottom margin is zeroed so only the padding sets the gap.
                int pad = getResources().getDimensionPixelSize(R.dimen.gmBackIntendWidth);

                RelativeLayout.LayoutParams tParams = (RelativeLayout.LayoutParams) findViewById(R.id.backCont).getLayoutParams();
                tParams.bottomMargin = 0;
                findViewById(R.id.backCont).setPadding(pad, 0, pad, pad);
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // The "ee" extra hides the back button; otherwise it closes the screen with
        // RESULT_CANCELED.
        if (getIntent().hasExtra("ee")) {
            findViewById(R.id.back).setVisibility(View.GONE);
        } else {

            findViewById(R.id.back).setVisibility(View.VISIBLE);
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        // Initial GPS flag, false without the extra; applyIntentLocation may replace it with the
        // stored setting.
        gpsActive = getIntent().getBooleanExtra("gpe", false);

        customerDb = new DatabaseHelper(activity);

        mapSettings = new DefaultMapSettings();

        try {
            configuredZoom = Integer.parseInt(DatabaseInitializer.getValue(activity, getString(R.string.DB_W_CTRLOPT_ZOOM)));
        } catch (Exception e) {
        }

        try {
            // osmdroid sends this value as the user agent with its tile downloads; failures are
            // ignored.
            OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.hr2g.free");
        } catch (Exception e) {
        }

        // folder map jako katalog

        MapCacheHelper mapCacheHelper = new MapCacheHelper();

        // When the map cache is not external, tile cache and offline map paths point into the app
        // base path; each step has its own try, so one failure does not skip the rest.
        if (!mapCacheHelper.isExternal(getApplicationContext())) {

            File basePath = new File(StoragePaths.getBasePath(activity));

            try {
                basePath.mkdir();
            } catch (Exception e) {
            }

            try {
                File tilesPath = new File(basePath.getPath() + "/tiles");
                tilesPath.mkdirs();
            } catch (Exception e) {
            }

            try {
                OpenStreetMapTileProviderConstants.setCachePath(basePath.getPath() + "/tiles");
            } catch (Exception e) {
            }

            try {
                OpenStreetMapTileProviderConstants.setOfflineMapsPath(basePath.getPath());
            } catch (Exception e) {
            }
        }

        mapView = (MapView) findViewById(R.id.map);

        mapView.setTileSource(mapSettings.getTileSource());

        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);

        // The map starts at defaultZoom (11) rather than the field's initial 13.
        zoomLevel = defaultZoom;
        mapView.getController().setZoom(zoomLevel);

        // setMaxZoomLevel is called again below with mapSettings.getMaxZoom(), which replaces this
        // value.
        mapView.setMaxZoomLevel(19);
        // On each zoom every tile overlay is reconfigured with the stored map type, not the
        // screenshot type 5.
        mapView.setMapListener(new MapAdapter() {
            @Override
            public boolean onZoom(final ZoomEvent event) {

                for (Overlay ol : mapView.getOverlays()) {

                    if (ol instanceof CustomerTileOverlay) {
                        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        ((CustomerTileOverlay) ol).configure(1,
                                prefs.getInt(getString(R.string.PREF_MAP_NORMAL_HEIGHT), 1),
                                mapView.getZoomLevel());
                    }
                }

                return super.onZoom(event);
            }
        });

        // First tile overlay; addTileOverlay at the end of onCreate adds a second one in map mode
        // 1.
        CustomerTileOverlay tilesOverlay = new CustomerTileOverlay(mapView.getTileProvider(), getApplicationContext());
        tilesOverlay.configure(
                1,
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                        .getInt(getString(R.string.PREF_MAP_NORMAL_HEIGHT), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(tilesOverlay);

        // Must exist before applyIntentLocation and any reload build their overlays with it.
        resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());

        markerIcon = getResources().getDrawable(R.drawable.marker);

        mapView.setMinZoomLevel(mapSettings.getMinZoom());
        mapView.setMaxZoomLevel(mapSettings.getMaxZoom());

        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        (findViewById(R.id.locationClick)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping the location bar toggles tracking through setGpsEnabled, which also
                // saves the choice.
                if (gpsActive) {

                    setGpsEnabled(false);

                } else {

                    setGpsEnabled(true);
                }
            }
        });

        (findViewById(R.id.zoomOutButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mapSettings == null) {
                    return;
                }

                if (mapView == null) {
                    return;
                }

                // Steps out one level only while above the minimum zoom; the redraw is posted
                // either way.
                if (mapView.getZoomLevel() > mapSettings.getMinZoom()) {
                    mapView.getController().setZoom(mapView.getZoomLevel() - 1);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        mapView.invalidate();
                    }
                });
            }
        });

        (findViewById(R.id.zoomInButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mapSettings == null) {
                    return;
                }

                if (mapView == null) {
                    return;
                }

                // Steps in one level only while below the maximum zoom.
                if (mapView.getZoomLevel() < mapSettings.getMaxZoom()) {
                    mapView.getController().setZoom(mapView.getZoomLevel() + 1);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        mapView.invalidate();
                    }
                });

            }
        });

        // Toggles between manual and automatic brightness; a missing mode setting counts as manual
        // and therefore becomes automatic.
        findViewById(R.id.menuBrightnessIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (true == requestWriteSettings(getApplicationContext())) {
                    return;
                }

                int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

                if (Settings.System.getInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {

                    brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                }

                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        brightnessMode);

                updateBrightnessDisplay();
            }
        });


        findViewById(R.id.menuBrightnessUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (true == requestWriteSettings(getApplicationContext())) {
                    return;
                }

                int setBrightness = Settings.System.getInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 1);

                // Steps: at 70 or less +5, from 71 to 150 +15, above 150 +25, and any result above
                // 240 becomes 255. Examples: 60→65, 100→115, 200→225, 230→255.
                if (setBrightness > 70) {
                    if (setBrightness > 150) {
                        setBrightness += 25;
                    } else {
                        setBrightness += 15;
                    }

                    if (setBrightness > 240) {
                        setBrightness = 255;
                    }
                } else {
                    setBrightness += 5;
                }

                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, setBrightness);
                // Any manual change also switches the mode to manual so the new value takes
                // effect.
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                updateBrightnessDisplay();
            }
        });

        findViewById(R.id.menuBrightnessDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (true == requestWriteSettings(getApplicationContext())) {
                    return;
                }


                int setBrightness = Settings.System.getInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 1);

                // Steps: above 150 −25, from 71 to 150 −15, at 70 or less −5 with a floor of 2.
                // Examples: 200→175, 100→85, 71→56, 3→2.
                if (setBrightness > 70) {

                    if (setBrightness > 150) {
                        setBrightness -= 25;
                    } else {
                        setBrightness -= 15;
                    }

                } else {
                    setBrightness -= 5;
                    if (setBrightness < 2) {
                        setBrightness = 2;
                    }
                }

                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, setBrightness);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                updateBrightnessDisplay();
            }
        });

        // Closes the brightness panel, shows the banner and opens the custom menu, whose choices
        // arrive in menuCallback.
        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                findViewById(R.id.menuDialog).setVisibility(View.GONE);

                ActivityBanner banner = new ActivityBanner();
                banner.show(activity);

                MenuDialog acDialog = new MenuDialog();
                acDialog.show(activity, menuCallback);
            }
        });

        addTileOverlay();
        applyIntentLocation();
    }

    /**
     * Opens the same custom menu; returning false keeps the system options menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        findViewById(R.id.menuDialog).setVisibility(View.GONE);

        ActivityBanner banner = new ActivityBanner();
        banner.show(activity);

        MenuDialog mDialog = new MenuDialog();
        mDialog.show(activity, menuCallback);

        return false;
    }

    /**
     * Besides releasing the listener, GPS updates and database, it resets the stored nearest
     * record to -1 so a later instance draws no arrow until a new fix finds one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (customerDb != null) {
            customerDb.close();
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(getString(R.string.PREF_CTRLOPT_ID), -1);
        editor.putFloat(getString(R.string.PREF_CTRLOPT_LAT), -1);
        editor.putFloat(getString(R.string.PREF_CTRLOPT_LNG), -1);
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back first closes the brightness panel if it is open and consumes the key; only
                // a second back finishes.
                if (findViewById(R.id.menuDialog).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.menuDialog).setVisibility(View.GONE);
                    break;
                }

                finish();
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Centering order: the target from applyIntentLocation, which ran in onCreate, is replaced by
     * the saved map center when one exists. Intent 52.2,21.0 with saved center 53.1,18.0 centers
     * at 53.1,18.0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        hideSystemUi();

        GeoPoint center = null;

        if (targetLat != -1 || targetLng != -1) {
            center = new GeoPoint(targetLat, targetLng);
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        if (prefs.getFloat("lkmca", -1) != -1 || prefs.getFloat("lkmco", -1) != -1) {
            center = new GeoPoint(prefs.getFloat("lkmca", -1), prefs.getFloat("lkmco", -1));
        }

        // ustaw jako ostatnie lokalizacje -> zastapi boje nadane przez intent
        if (center != null) {
            mapView.getController().setCenter(center);
            mapView.invalidate();
        }

        // Full reload, so reservation markers are reloaded on every start.
        reloadOverlays(true);
    }

    @Override
    protected void onPause() {

        // GPS updates stop while the screen is not shown; onResume starts them again.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Saves the map center for the next onStart, the same keys the overlay reload writes.
        float lat = (float) mapView.getMapCenter().getLatitude();
        float lng = (float) mapView.getMapCenter().getLongitude();
        editor.putFloat("lkmca", lat);
        editor.putFloat("lkmco", lng);
        editor.commit();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only a result of 0 retries setGpsEnabled(true); any other result leaves GPS as it was.
        int result = PermissionHelper.handleResult(this, handler, requestCode, permissions, grantResults);

        if (result == 0) {
            setGpsEnabled(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive mode is reapplied whenever the window regains focus, as dialogs can bring the
        // bars back.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Restores the controls that screenshot mode hides, starts the GPS updates stopped in onPause
     * again and replays the last coordinates through the listener so the nearest customer and
     * markers refresh without waiting for a new fix.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setScreenshotMode(false);
        findViewById(R.id.mapInfo).setVisibility(View.GONE);

        try {
            // Updates restart only while tracking is on; a SecurityException is ignored and leaves
            // tracking without updates.
            if (gpsActive && locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5, locationListener);
            }
        } catch (SecurityException e) {
        }

        // The listener is called directly and runs synchronously here; while gpsActive is false it
        // returns at once.
        if (locationListener != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (currentLat != -1 || currentLng != -1)) {

            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(currentLat);
            loc.setLongitude(currentLng);
            locationListener.onLocationChanged(loc);
        }

    }

    /**
     * Acts on the popup button with the given view id for the record in menuCustId and returns
     * true on every path. Search and e-mail fall through to startActivity; the other actions
     * finish inside the switch.
     */
    public boolean handleCustomerAction(View v) {

        Intent intent = null;

        switch (v.getId()) {

            case R.id.menuDriver:
                intent = new Intent(getApplicationContext(), SearchRsv_v2.class);
                intent.putExtra("cid", menuCustId);
                break;

            case R.id.menuCreateDriver:
                intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                intent.putExtra("user_db_id", menuCustId);
                // Started for a result so that onActivityResult hides the spinner and reloads the
                // overlays when the form returns.
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.gmActivityMenuUser));
                return true;

            case R.id.menuCall:
            case R.id.menuEmail:
            case R.id.menuSMS:

                ContentValues values = ReservationDataLoader.queryRideValues(menuCustId, activity, customerDb);
                // Without stored values for the record, call, e-mail and SMS do nothing.
                if (values == null) {
                    return true;
                }

                String phone = values.getAsString(getApplicationContext().getResources().getString(R.string.f_residence)).trim();

                // The stored template has its three placeholders replaced by two summaries of the
                // record (modes 0 and 1) and the stored phone setting.
                String msg = DatabaseInitializer.getValue(activity, activity.getString(R.string.DB_W_CTRLOPT_SMS_TEMPLATE))
                        .replace(activity.getString(R.string.smsTPPatternP), ReservationDataLoader.buildRideSummaryText(activity, customerDb, menuCustId, 0))
                        .replace(activity.getString(R.string.smsTPPatternAP), ReservationDataLoader.buildRideSummaryText(activity, customerDb, menuCustId, 1))
                        .replace(activity.getString(R.string.smsTPPatternPH), DatabaseInitializer.getValue(activity, activity.getString(R.string.DB_W_CTRLOPT_PHONE)));

                if (v.getId() == R.id.menuEmail) {

                    final String email = values.getAsString(activity.getString(R.string.f_email)).trim();
                    // Addresses shorter than 4 characters are ignored, as are phone numbers below
                    // for SMS and calls.
                    if (email.length() < 4) {
                        return true;
                    }

                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

                    emailIntent.setType("message/rfc822");

                    // Wrapped in a chooser so the user picks the mail app; the intent is started
                    // after the switch.
                    intent = Intent.createChooser(emailIntent, getResources().getString(R.string.gmLabelSendEmailTo));

                } else if (v.getId() == R.id.menuSMS) {

                    if (phone.length() < 4) {
                        return true;
                    }

                    ContactActions.sendSms(this, phone, msg, false);
                    return true;

                } else {

                    if (phone.length() < 4) {
                        return true;
                    }

                    ContactActions.dial(this, phone);
                    return true;
                }

                break;

            case R.id.menuSWhatsAppStatus:
            case R.id.menuSWhatsAppStatusD:

                values = ReservationDataLoader.queryRideValues(menuCustId, activity, customerDb);
                if (values == null) {
                    return true;
                }

                phone = values.getAsString(getApplicationContext().getResources().getString(R.string.f_residence)).trim();

                // Name is "first last"; when the first name is empty the last name is not
                // appended.
                String fname = "";
                fname += values.getAsString(getString(R.string.f_fname));
                if (!fname.isEmpty()) {
                    fname += " " + values.getAsString(getString(R.string.f_lname));
                }

                FeatureFlags.addContact(activity, phone, fname);
                return true;

            default:
                return true;
        }

        startActivity(intent);
        return true;
    }

    /**
     * Builds and shows the action popup for one record. menuCustId is set first because every
     * button handler calls handleCustomerAction, which reads it. Rows are hidden according to the
     * enterprise setting, device support and the record's stored fields.
     */
    public void showCustomerMenu(long id, View v) {

        this.menuCustId = id;

        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_map_menu);

        final View popupView = builder.getContentView();
        final PopupWindow popupWindow = builder.getPopupWindow();

        builder.setTitle(ReservationDataLoader.buildRideSummaryText(activity, customerDb, this.menuCustId, 2));

        popupView.findViewById(R.id.menuCreateDriver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupWindow.dismiss();
                handleCustomerAction(v);

            }
        });

        popupView.findViewById(R.id.menuDriver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupWindow.dismiss();
                handleCustomerAction(v);

            }
        });
        popupView.findViewById(R.id.menuRDivider).setVisibility(View.VISIBLE);

        // Call and SMS rows need the enterprise setting "Y" and device support; the phone check
        // further down can hide them again.
        boolean inBusiness = (DatabaseInitializer.getValue(activity, activity.getString(R.string.DB_W_CTRLOPT_ENTERPRISE)).trim().equals("Y"));

        if (!inBusiness || !ContactActions.isCallSupported(activity)) {
            popupView.findViewById(R.id.menuCallD).setVisibility(View.GONE);
        }

        if (!inBusiness || !ContactActions.isSmsSupported(activity)) {
            popupView.findViewById(R.id.menuSMSD).setVisibility(View.GONE);
        }

        // bit 2: e-mail available, bit 1: phone available
        int fieldFlags = ReservationDataLoader.countFieldsForRide(this.menuCustId, activity, customerDb);

        // Example: fieldFlags 3 shows e-mail and allows call/SMS, 2 shows e-mail only, 1 allows
        // call/SMS only.
        if ((fieldFlags & 2) != 0) {
            popupView.findViewById(R.id.menuEmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    popupWindow.dismiss();
                    handleCustomerAction(v);
                }
            });
        } else {
            popupView.findViewById(R.id.menuEmailD).setVisibility(View.GONE);
        }

        // Call and SMS get click handlers only with the enterprise setting "Y" and a phone bit;
        // otherwise both rows are hidden.
        if (!(DatabaseInitializer.getValue(activity, getResources().getString(R.string.DB_W_CTRLOPT_ENTERPRISE)).trim().equals("Y"))
                || (fieldFlags & 1) == 0) {

            popupView.findViewById(R.id.menuSMSD).setVisibility(View.GONE);
            popupView.findViewById(R.id.menuCallD).setVisibility(View.GONE);

        } else {

            popupView.findViewById(R.id.menuSMS).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    popupWindow.dismiss();
                    handleCustomerAction(v);
                }
            });

            popupView.findViewById(R.id.menuCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    popupWindow.dismiss();
                    handleCustomerAction(v);
                }
            });
        }

        // The extra contact row needs FeatureFlags to be on and a stored phone.
        if (FeatureFlags.isEnabled(activity) && (fieldFlags & 1) != 0) {
            popupView.findViewById(R.id.menuSWhatsAppStatusD).setVisibility(View.VISIBLE);

            popupView.findViewById(R.id.menuSWhatsAppStatus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    popupWindow.dismiss();
                    handleCustomerAction(v);
                }
            });
        } else {
            popupView.findViewById(R.id.menuSWhatsAppStatusD).setVisibility(View.GONE);
        }

        Button map = popupView.findViewById(R.id.menuGMap);

        final ContentValues cv = ReservationDataLoader.queryRideCoordinates(menuCustId, activity, customerDb);

        Double lat = cv.getAsDouble("lat");
        Double lng = cv.getAsDouble("lng");

        // Coordinates of -1/-1 mean the record has no location, so the map button's divider row is
        // hidden.
        if (lat == -1 && lng == -1) {
            popupView.findViewById(R.id.menuMDiv).setVisibility(View.GONE);
        } else {

            map.setVisibility(View.VISIBLE);
            map.setTextColor(ThemeUtils.resolveColor(activity, R.attr.gmViewTextColorAlt));

            map.setEnabled(true);
            map.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {

                    popupWindow.dismiss();

                    Double lat = cv.getAsDouble("lat");
                    Double lng = cv.getAsDouble("lng");

                    if (lat == -1 && lng == -1) {
                        return;
                    }

                    // The spinner shown here stays until onActivityResult hides it after
                    // MapItemLocationAct returns for request 31425.
                    final RelativeLayout progress = findViewById(R.id.progress);

                    progress.setVisibility(View.VISIBLE);

                    Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                    intent.putExtra("lat", cv.getAsDouble("lat"));
                    intent.putExtra("lng", cv.getAsDouble("lng"));
                    startActivityForResult(intent, 31425);
                }
            });

            popupView.findViewById(R.id.menuMDiv).setVisibility(View.VISIBLE);
        }

        popupView.findViewById(R.id.menuRemove).setVisibility(View.GONE);

        // Shown anchored to the view that opened it, styled by the current theme index.
        builder.show(activity, v, ThemeUtils.getThemeIndex(activity));
    }

}
