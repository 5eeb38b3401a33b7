/*
 * Shows one day's reservations as markers on an osmdroid map, along with the device's GPS
 * position, a date bar for stepping between days, screen-brightness controls and a menu for map
 * type, zoom, view scale and screenshot. onCreate reads the launching intent's extras into
 * selectedDate, scheduleMode and gpsEnabled, builds the MapView and its tile overlay, wires every
 * control, and ends with addTileOverlay and initLocation. Markers load through refreshMarkers,
 * which onStart, updateDateLabel and onActivityResult trigger; the loader rebuilds the overlay
 * list and then redraws the GPS marker through updateMarker. GPS updates arrive in gpsListener,
 * which fills currentLat/currentLng and lastLocation for updateMarker. onPause and onResume stop
 * and restart location updates, and the map centre is kept in shared preferences between runs.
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
import android.graphics.Color;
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
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.reservations.cache.ActivityBanner;
import app.reservations.cache.AppointmentActions;
import app.reservations.cache.ContactActions;
import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.DateFormatter;
import cache.ResourceHelper;
import common.FeatureFlags;
import app.reservations.cache.PermissionHelper;
import app.reservations.cache.ThemeUtils;

import dialogs.MessageDialog;

import maps.MapCacheHelper;
import popup.PopupBuilder;

import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;
import gmin.app.reservations.hr2g.free.StoragePaths;

import maps.ActionDialog;
import maps.BearingMarkerView;
import maps.CustomerTileOverlay;
import maps.DefaultMapSettings;
import maps.MapSettings;
import maps.MenuDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Extends ComponentActivity but uses startActivityForResult, onActivityResult and
 * onRequestPermissionsResult, so date-picker, edit and permission results all come back through
 * the overrides below.
 */
public class MapMainOSMAct extends ComponentActivity {

    private static final GeoPoint defaultCenter = new GeoPoint(53.12799835205078, 18.013999938964844);
    private static final GeoPoint berlinCenter = new GeoPoint(52.517398834228516, 13.405400276184082);

    /**
     * Assigned in onCreate only after updateDateLabel has already run, so anything reached before
     * that point sees null; refreshMarkers checks for it.
     */
    private MapView mapView;
    /**
     * Handed to every osmdroid Overlay and ItemizedIconOverlay built here; onCreate creates it
     * before initLocation needs it.
     */
    private DefaultResourceProxyImpl resourceProxy;
    /**
     * Overlay holding the GPS position marker. updateMarker removes it from the map on every call,
     * replaces it when given a location, and puts the old, emptied one back when given null.
     */
    private ItemizedIconOverlay markerOverlay;
    View decorView;
    /**
     * Alias for this, so anonymous listeners and runnables can reach the activity without writing
     * MapMainOSMAct.this.
     */
    ComponentActivity hostActivity = this;
    /**
     * Created while the activity is constructed, so it posts to the main looper; the menu, GPS
     * listener and overlay loader all post their view work through it.
     */
    Handler handler = new Handler();
    /**
     * Opened in onCreate and closed in onDestroy; every ReservationDb call, AppointmentActions and
     * showDayMarkers share this one handle.
     */
    DatabaseHelper database;
    /**
     * Id of the appointment whose popup was opened last; -1 until showAppointmentMenu sets it.
     * Popup buttons read it after the popup is dismissed.
     */
    long selectedId = -1;
    /**
     * Start of the shown day in epoch milliseconds. onCreate and onActivityResult set it to second
     * 1 after local midnight, and changeDate moves it one day at a time.
     */
    long selectedDate = -1;
    /**
     * Moment onCreate ran, in epoch milliseconds.
     */
    long initialTime = -1;

    /**
     * -1 marks an unset coordinate. currentLat/currentLng hold the latest GPS reading;
     * targetLat/targetLng hold the position initLocation took from the intent or from the stored
     * last location.
     */
    double currentLat = -1, currentLng = -1, targetLat = -1, targetLng = -1;
    /**
     * True when the intent extra scsh equals 1. GPS updates are then handled even with tracking
     * off and are replaced by fixed values in gpsListener, and opening an appointment location
     * shows no progress layer.
     */
    private boolean scheduleMode = false;

    // Configuration (initialized in onCreate)
    MapSettings mapConfig = null;
    /**
     * Overwritten in onCreate with defaultZoom (11) before it is applied to the map.
     */
    int initialZoom = 13;
    /**
     * Mirrors the stored GPS-tracker setting: onCreate seeds it from the gpe extra, initLocation
     * replaces it with the stored value when one exists, and setGpsTracking updates it together
     * with the setting.
     */
    boolean gpsEnabled = false;
    /**
     * Bearing of the last GPS reading that carried one; the overlay loader hands it to
     * updateMarker after rebuilding the overlays.
     */
    float lastBearing = 0.0f;
    /**
     * Copy of the most recent GPS reading, null until the first. updateMarker attaches the bearing
     * marker image only once it is set, and the loader redraws the marker from it.
     */
    Location lastLocation = null;
    /**
     * Scale applied to the MapView as a view (setScaleX/Y), cycled 1, 2, 3 by the resolution menu
     * item; updateMarker and showDayMarkers size their markers from it.
     */
    float scaleFactor = 1.0f;
    /**
     * Epoch milliseconds until which updateMarker does not pan the map to the GPS position; each
     * scroll on the map sets it 10 seconds ahead.
     */
    long autoCenterSuspendUntil = 0L;
    /**
     * Only the value 1 is ever assigned in this class; the touch overlay, addTileOverlay and the
     * bearing marker image all require it.
     */
    private int viewMode = 1;
    private Drawable locationIcon = null;
    /**
     * List given to each new markerOverlay; updateMarker appends the GPS item to it.
     */
    private ArrayList overlayItems = new ArrayList();
    /**
     * Handed to ReservationMapHelper.showDayMarkers on each marker reload; no other code in this
     * class reads it.
     */
    HashMap itemMap = new HashMap();

    /**
     * System location service fetched in onCreate; setGpsTracking does nothing at all while it is
     * null.
     */
    LocationManager locationManager = null;

    //menu
    int defaultZoom = 11;
    /**
     * Receives the choice from MenuDialog: msg.arg1 carries the id of the picked menu item. Every
     * case returns false, so the choice is handled here and nothing further is signalled back.
     */
    Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            hideSystemUi();
            switch(msg.arg1)
            {
                case R.id.menuItemMapType:
                {
                    hideSystemUi();

                    // The map-type dialog opens 200 ms after the menu choice rather than from
                    // inside the menu callback.
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            ActionDialog.show(hostActivity, new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message choice)
                                {
                                    // Maps the pressed dialog button to map type 1 to 4; any other
                                    // button, or a dismissal reported with another id, leaves -1.
                                    int mapType=-1;
                                    switch(choice.arg1)
                                    {
                                        case R.id.AlrertDialogButtonMapTypeDrawn:
                                        {
                                            mapType=1;
                                        }
                                        break;
                                        case R.id.AlrertDialogButtonMapTypeCycled:
                                        {
                                            mapType=2;
                                        }
                                        break;
                                        case R.id.AlrertDialogButtonMapTypeTransport:
                                        {
                                            mapType=3;
                                        }
                                        break;
                                        case R.id.AlrertDialogButtonMapTypeReference:
                                        {
                                            mapType=4;
                                        }
                                        break;
                                        case R.id.AlrertDialogButtonMapBrightnessMenu:
                                        {
                                            // The brightness panel opens only when the app may
                                            // already write system settings; otherwise
                                            // ensureWriteSettings has just opened the system
                                            // screen that grants it, and nothing else happens
                                            // here.
                                            if(false==ensureWriteSettings(getApplicationContext()))
                                            {
                                                hideSystemUi();
                                                updateBrightnessDisplay();
                                                findViewById(R.id.popLayTop).setVisibility(View.VISIBLE);
                                            }

                                            return true;
                                        }
                                        default:
                                        {
                                        }
                                    }
                                    // -1 means no map type was picked. The tile overlay and
                                    // location layer are added again and the activity keeps
                                    // running.
                                    if(-1==mapType)
                                    {
                                        addTileOverlay();
                                        initLocation();
                                        return false;
                                    }
                                    // Builds a relaunch of this same activity carrying its state:
                                    // the GPS flag, scsh, the selected day split into y/m/d and,
                                    // when present, the original lat/lng. The month is Calendar's
                                    // zero-based value, so a selectedDate in March gives m = 2,
                                    // which onCreate feeds straight back into Calendar.MONTH.
                                    Intent intent = new Intent(hostActivity, hostActivity.getClass());
                                    intent.putExtra("gpe", gpsEnabled);
                                    if(null!=getIntent())
                                    {
                                        intent.putExtra("scsh", getIntent().getIntExtra("scsh", 0));
                                        Calendar calNew = Calendar.getInstance();
                                        calNew.setTimeInMillis( selectedDate);
                                        intent.putExtra("y", calNew.get(Calendar.YEAR));
                                        intent.putExtra("m", calNew.get(Calendar.MONTH));
                                        intent.putExtra("d", calNew.get(Calendar.DAY_OF_MONTH));

                                        if(getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
                                            intent.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
                                            intent.putExtra("lng", getIntent().getDoubleExtra("lng", -1));
                                        }
                                    }
                                    // true means applyMapType took over with the relaunch intent,
                                    // so nothing more is done in this instance.
                                    if(true==ResourceHelper.applyMapType(hostActivity, mapType, intent)){return true;}

                                    // Reached when applyMapType returns false: the tile overlay
                                    // and location layer are added again on top of the current
                                    // overlays.
                                    addTileOverlay();
                                    initLocation();

                                    return false;
                                }
                            });
                        }
                    }, 200);

                }
                return false;
                case R.id.menuItemShareLocation:
                {
                    // Hides the toolbars and controls and switches the tile overlay to alpha 5
                    // before the capture, so the screenshot shows the map area; onResume puts the
                    // controls back.
                    setFullScreen(true);
                    View v=findViewById(R.id.map_main_content);
                    // Renders the content view as it is drawn now into an ARGB_8888 bitmap of the
                    // view's own width and height, which needs the view to be laid out with a
                    // non-zero size.
                    Bitmap b=Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c=new Canvas(b);
                    v.draw(c);
                    MessageDialog msgdlg=new MessageDialog(hostActivity);
                    msgdlg.setScreenType(1);
                    msgdlg.showScreenshot(getString(R.string.str_screen_0), b);

                }
                return false;
                case R.id.menuItemZoom13:
                {
                    // Each zoom item sets an absolute zoom level on the MapView found in the
                    // layout and does nothing when the layout has none.
                    MapView layoutMapView=findViewById(R.id.mapview);
                    if(null==layoutMapView){return false;}
                    layoutMapView.getController().setZoom(13);
                }
                return false;
                case R.id.menuItemZoom15:
                {
                    MapView layoutMapView=findViewById(R.id.mapview);
                    if(null==layoutMapView){return false;}
                    layoutMapView.getController().setZoom(15);
                }
                return false;
                case R.id.menuItemZoom18:
                {
                    MapView layoutMapView=findViewById(R.id.mapview);
                    if(null==layoutMapView){return false;}
                    layoutMapView.getController().setZoom(18);
                }
                return false;
                case R.id.topActivityLinearLayoutResolution:
                {
                    MapView layoutMapView=findViewById(R.id.mapview);
                    if(null==layoutMapView){return false;}
                    // Cycles the view scale 1 → 2 → 3 → 1; any value other than 1 or 2 falls back
                    // to 1.
                    if(2.0f==scaleFactor){scaleFactor=3.0f;}
                    else if(1.0f==scaleFactor){scaleFactor=2.0f;}
                    else{scaleFactor=1.0f;}
                    layoutMapView.setScaleX(scaleFactor);
                    layoutMapView.setScaleY(scaleFactor);

                    // Redraws the GPS marker so updateMarker picks the icon size for the new
                    // scale; skipped while no target position is known.
                    if(-1.0!=targetLat && -1.0!=targetLng) {
                        Location location = new Location(LocationManager.GPS_PROVIDER);
                        location.setLatitude(targetLat);
                        location.setLongitude(targetLng);
                        updateMarker(location, 0);
                    }
                }
                return false;
                default:
                {
                }
                break;
            }
            return false;
        }
    };

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Opens the write-settings screen when the permission is missing; returns true in that case.
     */
    private boolean ensureWriteSettings(Context context) {
        if (!Settings.System.canWrite(getApplicationContext())) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            return true;
        }

        return false;
    }

    /* Refreshes the immersive mode in order to hide the system bar. */
    private void hideSystemUi() {
        // Theme mode 1 adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR for dark status-bar icons. Both
        // branches use IMMERSIVE with hidden navigation and a stable full-screen layout, so a
        // swipe brings the bars back and they hide again the next time this runs.
        if(1==ThemeUtils.getThemeMode(hostActivity)) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        else
        {
            decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        decorView.invalidate();
    }

    /** Initializes the OSM map touch overlay, GPS tracking and the start location. */
    private void initLocation() {

        if(1==viewMode){
            // Draws nothing; it exists only to see scroll and tap gestures. Both handlers return
            // false, so the event is not consumed and the map still pans and other overlays still
            // see the tap.
            Overlay overlay=new Overlay(resourceProxy) {

                @Override
                protected void draw(Canvas canvas, MapView osmv, boolean shadow) {

                }
                /**
                 * Map scroll
                 */
                @Override
                public boolean onScroll(final android.view.MotionEvent e1, final android.view.MotionEvent e2, final float distanceX, final float distanceY, final org.osmdroid.views.MapView mapView) {
                    super.onScroll(e1, e2, distanceX, distanceY, mapView);
                    // A scroll suspends auto-centring for 10 seconds, so incoming GPS updates
                    // don't pull the map back while the user pans.
                    autoCenterSuspendUntil = System.currentTimeMillis() + 10000;
                    return false;
                }
                /**
                 * Map tap
                 */
                @Override
                public boolean onSingleTapConfirmed(android.view.MotionEvent e, org.osmdroid.views.MapView mapView) {
                    super.onSingleTapConfirmed(e, mapView);
                    hideSystemUi();
                    // A tap on the map re-applies immersive mode and closes the brightness panel.
                    hostActivity.findViewById(R.id.popLayTop).setVisibility(View.GONE);
                    return false;
                }
            };
            mapView.getOverlays().add(overlay);
        }
        LinearLayout linButGPS=((LinearLayout) (findViewById(R.id.linButGPS)));
        linButGPS.setVisibility(View.VISIBLE);
        // The stored tracker setting, when present, overrides the gpe extra read in onCreate: "1"
        // turns tracking on and any other value turns it off.
        if (DatabaseInitializer.getValue(hostActivity, hostActivity.getString(R.string.settings_key_gps_tracker_enabled)) != null) {
            gpsEnabled = DatabaseInitializer.getValue(hostActivity, hostActivity.getString(R.string.settings_key_gps_tracker_enabled)).equals("1");
        }

        // Either branch stores the setting again and ends with updateMarker(null, 0); enabling may
        // instead stop early to ask for location permission.
        if(gpsEnabled)
        {
            setGpsTracking(true);
        }
        else
        {
            setGpsTracking(false);
        }

        // The target comes from the lat/lng extras first, then from the last location gpsListener
        // stored as "lat,lng". For "10.5,20.25" the split gives two parts, so targetLat = 10.5 and
        // targetLng = 20.25; text without a comma, with three parts, or not numeric leaves both at
        // -1.
        targetLat=-1;
        targetLng=-1;
        if(hostActivity.getIntent() != null && hostActivity.getIntent().hasExtra("lat") && hostActivity.getIntent().hasExtra("lng")) {
            targetLat = hostActivity.getIntent().getDoubleExtra("lat", -1);
            targetLng = hostActivity.getIntent().getDoubleExtra("lng", -1);
        }


        if(targetLat==-1 && targetLng==-1)
        {
            final String latLon=DatabaseInitializer.getValue(hostActivity, hostActivity.getString(R.string.settings_key_map_last));
            if(null!=latLon && latLon.contains(",") && 2==latLon.split(",").length)
            {
                try{targetLat=Double.parseDouble(latLon.split(",")[0]);targetLng=Double.parseDouble(latLon.split(",")[1]);}catch(Exception e){targetLat=-1;targetLng=-1;}
            }
        }

        // One set coordinate is enough to call updateMarker here, though it still draws nothing
        // unless tracking is on.
        if(targetLat!=-1 || targetLng!=-1) {
            Location location = new Location(LocationManager.GPS_PROVIDER);

            location.setLatitude(targetLat);
            location.setLongitude(targetLng);
            updateMarker(location, 0);
        }
    }

    /**
     * Rebuilds the GPS marker. With a location and tracking on it picks the point, pans there
     * unless suspended, and builds a marker item, which gets its image and is added only in
     * viewMode 1 once lastLocation exists. A non-null location creates a fresh ItemizedIconOverlay
     * over overlayItems; null puts the previous, just emptied overlay back. The bearing argument
     * is not read; the arrow uses lastLocation's bearing.
     */
    private void updateMarker(Location location,float bearing) {
        if(null!=markerOverlay)
        {
            markerOverlay.removeAllItems();
        }
        if(null!=markerOverlay)
        {
            mapView.getOverlays().remove(markerOverlay);
        }
        if(null!=location && gpsEnabled)
        {
            // The marker point comes from currentLat/currentLng as set by gpsListener; before the
            // first fix they are unset (-1/-1), so the passed location is used instead.
            GeoPoint markerPoint = (currentLat == -1 && currentLng == -1) ? new GeoPoint(location.getLatitude(), location.getLongitude()) : new GeoPoint(currentLat, currentLng);
            // autoCenterSuspendUntil lies 10 s after the last scroll, so updates inside that
            // window leave the view where the user moved it.
            if (System.currentTimeMillis() > autoCenterSuspendUntil) {
                mapView.getController().animateTo(markerPoint);
            } else {
                // Skip auto-center: user is working on the map
            }

            OverlayItem olitem = new OverlayItem("a", "n", markerPoint);
            if(1==viewMode && lastLocation!= null) {
                olitem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                // Marker side follows scaleFactor: 1 gives 30dp, 2 gives 40dp, and any other value
                // (3 from the menu) gives 35dp; the reservation marker bitmap is scaled to that
                // square and centred on the point.
                BearingMarkerView bmv=new BearingMarkerView(hostActivity, lastLocation.getBearing());
                int width=(int) hostActivity.getResources().getDimensionPixelSize(R.dimen._30dp);
                int height=(int) hostActivity.getResources().getDimensionPixelSize(R.dimen._30dp);
                if(1.0f==scaleFactor) {
                    width = (int) hostActivity.getResources().getDimensionPixelSize(R.dimen._30dp);
                    height = (int) hostActivity.getResources().getDimensionPixelSize(R.dimen._30dp);
                }
                else if(2.0f==scaleFactor)
                {
                    width = (int) hostActivity.getResources().getDimensionPixelSize(R.dimen._40dp);
                    height = (int) hostActivity.getResources().getDimensionPixelSize(R.dimen._40dp);
                }
                else
                {
                    width = (int) hostActivity.getResources().getDimensionPixelSize(R.dimen._35dp);
                    height = (int) hostActivity.getResources().getDimensionPixelSize(R.dimen._35dp);
                }

                bmv.setImageBitmap(Bitmap.createScaledBitmap(ThemeUtils.loadBitmap(hostActivity, R.drawable.marker_reservation), width, height, true));

                olitem.setMarker(bmv.getDrawable());
                olitem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                overlayItems.add(olitem);
            }
        }
        ((LinearLayout) findViewById(R.id.linProgressOSM)).setVisibility(View.GONE);

        if(location!=null)
        {
            // Both gesture handlers return true, so taps and long presses on the position marker
            // are consumed and trigger nothing else.
            markerOverlay=new ItemizedIconOverlay(overlayItems,new ItemizedIconOverlay.OnItemGestureListener(){

                public boolean onItemLongPress(int index,Object item){
                    return handleLongPress(index,(OverlayItem) item);
                }

                public boolean onItemSingleTapUp(int index,Object item){
                    return handleTap(index,(OverlayItem) item);
                }

                public boolean handleTap(int index,OverlayItem item){
                    return true;
                }

                public boolean handleLongPress(int index,OverlayItem item){
                    return true;
                }

            },resourceProxy);

        }
        if(null!=markerOverlay) {
            mapView.getOverlays().add(markerOverlay);

        }
        // The redraw is posted to handler so it runs after the overlay list change has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    private void updateBrightnessDisplay() {
        // Reads the system brightness mode, treating an unset mode as manual. In manual mode the
        // 0–255 value shows as a whole percentage: 128 gives 12800 / 255 = 50%, and an unset value
        // counts as 1, giving 0%.
        int brightnessMode = Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            ((TextView)findViewById(R.id.textViewBrightness)).setText("Auto");
            ((ImageView)findViewById(R.id.imageViewAuto)).setImageResource(R.drawable.auto_brightness);
        } else {
            int brightness = Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            ((TextView)findViewById(R.id.textViewBrightness)).setText((brightness * 100) / 255 + "%");
            ((ImageView)findViewById(R.id.imageViewAuto)).setImageResource(0);
        }
    }
    private void addTileOverlay() {

        // Only viewMode 1 gets this tile overlay; it is added on top of whatever overlays are
        // already present.
        if(1!=viewMode){return;}
        SharedPreferences sharedPref = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
        LinearLayout mainLinear=((LinearLayout) findViewById(R.id.linButGPS));
        // 0x0A000000 is black with alpha 0x0A, a faint tint behind the GPS button.
        mainLinear.setBackgroundColor(0x0A000000);
        CustomerTileOverlay tileOverlay=new CustomerTileOverlay(mapView.getTileProvider(), hostActivity);
        // Configured from the stored map-alpha preference (1 when unset) and the current zoom, the
        // same inputs the onZoom listener uses.
        tileOverlay.configure(1, sharedPref.getInt(getString(R.string.settings_key_map_alpha), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(tileOverlay);
        mapView.invalidate();
    }

    private void updateOverlayOpacity(boolean fullOpacity) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof CustomerTileOverlay) {
                // Full opacity passes alpha 5; otherwise the stored preference, default 1. Only
                // CustomerTileOverlay instances in the list are touched.
                int alpha = fullOpacity ? 5 : getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt(getString(R.string.settings_key_map_alpha), 1);
                ((CustomerTileOverlay) overlay).configure(1, alpha, mapView.getZoomLevel());
            }
        }
    }

    private boolean showPopupIfFound() {
        // Loads the selected appointment; when it is missing, returns false and shows nothing,
        // otherwise opens its popup anchored at btSolo.
        ContentValues v = ReservationDb.loadById(selectedId, hostActivity, database);
        if (v == null) return false;
        showAppointmentMenu(selectedId, findViewById(R.id.btSolo));
        return true;
    }

    private void setGpsTracking(boolean enable) {
        // Without a location service the call does nothing, not even the marker refresh at its
        // end.
        if (locationManager == null)
        {
            return;
        }
        if (enable) {
            // True means permission is still being requested; onRequestPermissionsResult calls
            // this again with true once handleResult reports success.
            if(true == PermissionHelper.requestPermission(this, handler, 2)) {
                return;
            }
            LocationManager systemLocationManager = (LocationManager) hostActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            try {
                boolean isGPSEnabled = systemLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // With the GPS provider off, the location settings screen opens 800 ms later;
                // updates are still requested below, and errors from the provider check are
                // ignored.
                if (!isGPSEnabled) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            hostActivity.startActivity(intent);
                        }
                    }, 800);
                }
            } catch (Exception ee) {
            }
            try {
                // Minimum interval 4 ms and minimum distance 5 m. A SecurityException skips the
                // stored setting, the flag and the icon, so the tracking state stays as it was.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4L, 5, gpsListener);
                DatabaseInitializer.setValue(hostActivity, hostActivity.getString(R.string.settings_key_gps_tracker_enabled), "1");
                gpsEnabled = true;
                ((ImageView)findViewById(R.id.imageRun)).setImageResource(ThemeUtils.resolveResourceId(hostActivity,R.attr.attrBarHRunWalk));
            } catch (SecurityException ignored) {
            }
        } else {
            // Turning off removes the listener and stores "0", so initLocation keeps tracking off
            // on the next start.
            locationManager.removeUpdates(gpsListener);
            DatabaseInitializer.setValue(hostActivity, hostActivity.getString(R.string.settings_key_gps_tracker_enabled), "0");
            gpsEnabled = false;
            ((ImageView)findViewById(R.id.imageRun)).setImageResource(ThemeUtils.resolveResourceId(hostActivity, R.attr.attrBarHStill));
        }
        // With a null location this clears the GPS marker: its items are removed and the emptied
        // overlay is added back.
        updateMarker(null,0);
    }

    private void setFullScreen(boolean fullScreen)
    {
        // True hides the date arrows, back button, logo, GPS button and brightness control and
        // uses the plain full background for a screenshot; false restores each view and the theme
        // colours. onResume always calls it with false.
        if (fullScreen) {
            findViewById(R.id.ibCalendarBack).setVisibility(View.GONE);
            findViewById(R.id.toolCal).setBackgroundResource(R.drawable.backfull);
            findViewById(R.id.ibCalendarL).setVisibility(View.GONE);
            findViewById(R.id.ibCalendarR).setVisibility(View.GONE);
            findViewById(R.id.btCalendar).setBackgroundResource(R.drawable.backfull);
            ((Button) findViewById(R.id.btCalendar)).setTextColor(Color.BLACK);
            ((Button) findViewById(R.id.btCalendar)).setBackgroundResource(R.drawable.backfull);
            findViewById(R.id.map_main_content).setBackgroundResource(R.drawable.backfull);
            findViewById(R.id.linLogo).setVisibility(View.GONE);
            findViewById(R.id.linButGPS).setVisibility(View.GONE);
            findViewById(R.id.ll_brightness).setVisibility(View.GONE);
            findViewById(R.id.ibCalendarL).setVisibility(View.GONE);
            findViewById(R.id.ibCalendarR).setVisibility(View.GONE);

            updateOverlayOpacity(true);
        } else {

            findViewById(R.id.ibCalendarBack).setVisibility(View.VISIBLE);

            findViewById(R.id.toolCal).setBackgroundColor(ThemeUtils.resolveColor(hostActivity, R.attr.attrBackgroundThemeToolbar));
            findViewById(R.id.ibCalendarL).setVisibility(View.VISIBLE);
            findViewById(R.id.ibCalendarR).setVisibility(View.VISIBLE);
            findViewById(R.id.btCalendar).setBackgroundResource(ThemeUtils.resolveResourceId(hostActivity, R.attr.attrBackgroundThemeButton));
            ((Button) findViewById(R.id.btCalendar)).setTextColor(ThemeUtils.resolveColor(hostActivity, R.attr.attrTextColorTheme));
            findViewById(R.id.map_main_content).setBackgroundResource(ThemeUtils.resolveResourceId(hostActivity, R.attr.attrBackgroundTheme));
            findViewById(R.id.linLogo).setVisibility(View.VISIBLE);
            findViewById(R.id.linButGPS).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_brightness).setVisibility(View.VISIBLE);
            findViewById(R.id.ibCalendarL).setVisibility(View.VISIBLE);
            findViewById(R.id.ibCalendarR).setVisibility(View.VISIBLE);

            updateOverlayOpacity(false);
        }
    }

    // Handles button clicks from the appointment popup
    public boolean onPopupAction(View button) {
        // Ids with no case here, such as btFinish, btDelete and btContacts from the popup, fall
        // through and return true without doing anything.
        final int buttonId = button.getId();
        switch (buttonId) {

            case R.id.btEdit:
            case R.id.btEditCal:
                {//edit Edit Appointment
                    Intent userIntent = new Intent(this, AddAppointmentActivity.class);
                    // The id goes as a boxed Long extra; on RESULT_OK, onActivityResult ends with
                    // updateDateLabel, which reloads the day's markers.
                    userIntent.putExtra("appointment_db_id", new Long(selectedId));
                    this.startActivityForResult(userIntent, this.getResources().getInteger(R.integer.CodeAddApp));
                }
                break;
            case R.id.btMap:
            case R.id.btMapCal:
                {//map location

                ContentValues vLoc = ReservationDb.getLocation(selectedId, hostActivity, database);
                // -1 for both lat and lng marks an appointment without a location; nothing opens
                // and false is returned.
                if(vLoc.getAsDouble("lat") == -1 && vLoc.getAsDouble("lng") == -1)
                {
                    return false;
                }
                // The progress layer shows only outside schedule mode; onActivityResult hides it
                // when the location screen returns.
                if(true==scheduleMode)
                {

                }
                else
                {
                    ((RelativeLayout) findViewById(R.id.linProgressMain)).setVisibility(View.VISIBLE);
                }

                Intent in=new Intent(getApplicationContext(), MapItemLocationAct.class);
                in.putExtra("lat", vLoc.getAsDouble("lat"));
                in.putExtra("lng", vLoc.getAsDouble("lng"));
                // On RESULT_OK from the location screen, onActivityResult reloads the day's
                // markers through updateDateLabel.
                startActivityForResult(in, 31031);
            }
        break;
            case R.id.btCall:
            case R.id.btCall_parent:
                // Both call ids reopen the popup for the selected appointment.
                showPopupIfFound();
                break;
        }

        return true;
    }

    public boolean changeDate(View button) {
        // dayStep stays 1 for any button other than ibCalendarL.
        setTitle(getApplicationContext().getResources().getString(R.string.title_app));
        final int buttonId = button.getId();
        int dayStep = 1;

        switch (buttonId) {
            case R.id.ibCalendarL:
                dayStep = -1;
                break;
            case R.id.ibCalendarR:
                dayStep = 1;
                break;
        }
        Calendar calNew = Calendar.getInstance();

        calNew.setTimeInMillis( selectedDate);
        // Calendar carries into month and year, so stepping back from the first day of a month
        // lands on the previous month's last day.
        calNew.add(Calendar.DAY_OF_MONTH, dayStep);
        // A step outside the years 1971 to 2100 returns false and leaves selectedDate and the
        // label unchanged.
        if (calNew.get(Calendar.YEAR) < 1971 || calNew.get(Calendar.YEAR) > 2100) {
            return false;
        }
        this.selectedDate = calNew.getTimeInMillis();
        updateDateLabel();
        return true;
    }

    public void refreshMarkers(boolean changeLocation) {
        // Still null while onCreate runs, so the updateDateLabel call there loads nothing; onStart
        // does the first load.
        if (mapView == null) return;
        // loadOverlays is called directly rather than through execute, so onPreExecute and
        // onPostExecute do not run and the work is posted to handler.
        new OverlayLoadTask(hostActivity, changeLocation).loadOverlays();
    }
    void updateDateLabel()
    {
        // The label is the localized weekday name, then the day of month without padding, the
        // short month name and the four-digit year in the default locale; each change also reloads
        // markers with keepCenter true.
        Button bt = (Button) findViewById(R.id.btCalendar);
        Calendar calNew = Calendar.getInstance();
        calNew.setTimeInMillis(selectedDate);
        String day = "";
        switch (calNew.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                day = hostActivity.getString(R.string.str_day_1);
                break;
            case Calendar.TUESDAY:
                day = hostActivity.getString(R.string.str_day_2);
                break;
            case Calendar.WEDNESDAY:
                day = hostActivity.getString(R.string.str_day_3);
                break;
            case Calendar.THURSDAY:
                day = hostActivity.getString(R.string.str_day_4);
                break;
            case Calendar.FRIDAY:
                day = hostActivity.getString(R.string.str_day_5);
                break;
            case Calendar.SATURDAY:
                day = hostActivity.getString(R.string.str_day_6);
                break;
            case Calendar.SUNDAY:
                day = hostActivity.getString(R.string.str_day_7);
                break;
        }
        bt.setText(day + " - " + String.format(Locale.getDefault(), "%te %tb %tY", calNew, calNew, calNew));
        refreshMarkers(true);
    }

    public void showAppointmentMenu(long appId, final View fromButton) {
        // selectedId changes before the record is checked, so it is updated even when the
        // appointment is gone and no popup opens.
        selectedId = appId;
        final PopupBuilder builder = new PopupBuilder();
        builder.inflate(hostActivity, R.layout.app_popup);
        final View v = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        ContentValues vContent = null;
        vContent = ReservationDb.loadById(selectedId, hostActivity, database);
        if (vContent == null) return;
        Calendar calNew = Calendar.getInstance();
        // Calendar.set takes year, zero-based month, day, hour and minute, filled in that order
        // from the record's fields.
        calNew.set(vContent.getAsInteger(getString(R.string.dbfield_rq_date)),
                vContent.getAsInteger(getString(R.string.dbfield_rq_month)),
                vContent.getAsInteger(getString(R.string.dbfield_rq_day)),
                vContent.getAsInteger(getString(R.string.dbfield_rq_hour)),
                vContent.getAsInteger(getString(R.string.dbfield_rq_minute)));
        String apTime = "";
        // The popup title reads date - time - day name, each part formatted by DateFormatter.
        apTime = DateFormatter.formatDate(getApplicationContext(), calNew);
        apTime += " - ";
        apTime += DateFormatter.formatTime(getApplicationContext(), calNew.get(Calendar.HOUR_OF_DAY), calNew.get(Calendar.MINUTE));
        apTime += " - ";
        apTime += DateFormatter.formatDayName(getApplicationContext(), calNew);
        builder.setTitle(apTime);

        Button button = (Button) v.findViewById(R.id.btEditCal);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View button) {
                popup.dismiss();
                onPopupAction(button);
            }
        });

        button = (Button) v.findViewById(R.id.btFinish);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View button) {
                popup.dismiss();
                onPopupAction(button);
            }
        });

        button = (Button) v.findViewById(R.id.btDelete);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View button) {
                popup.dismiss();
                onPopupAction(button);
            }
        });
        // Bit 2 of the flags for the appointment's name enables the send button; bit 1 gates the
        // messaging and call rows below.
        int flags=ReservationDb.flagsFor((String) vContent.getAsString(getString(R.string.dbfield_rq_name)), getApplicationContext(), database);
        if((flags & 2)!=0)
        {
            Button popupButton = v.findViewById(R.id.btSend);
            popupButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View bt) {
                    popup.dismiss();
                    AppointmentActions.perform(hostActivity, database,
                            new DatabaseInitializer(hostActivity),
                            2,
                            3, selectedId,
                            null, bt.getId(),
                            fromButton);
                }
            });
        }
        else
        {
            v.findViewById(R.id.btSend_parent).setVisibility(View.GONE);
        }
        // moreContacts is true only when the stored setting trims to "Y".
        boolean moreContacts=(DatabaseInitializer.getValue(hostActivity, hostActivity.getString(R.string.settings_key_more_contacts)).trim().equals("Y"));
        // The WhatsApp and SMS rows each need moreContacts and the matching device support; the
        // block below can hide both again.
        if(false==moreContacts || false==ContactActions.hasWhatsApp(hostActivity))
        {
            v.findViewById(R.id.btContactWA_parent).setVisibility(View.GONE);
        }
        if(false==moreContacts || false==ContactActions.isSmsSupported(hostActivity))
        {
            v.findViewById(R.id.btContactMSG_parent).setVisibility(View.GONE);
        }
        // Both messaging buttons are wired only when moreContacts holds and flag bit 1 is set;
        // otherwise both rows hide even if the support checks passed. With flags 2, for example,
        // the send button shows but no messaging or call row.
        if(true==moreContacts && (flags & 1)!=0)
        {
            Button popupButton = v.findViewById(R.id.btContactMSG);
            popupButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View bt) {
                    popup.dismiss();
                    AppointmentActions.perform(hostActivity, database,
                            new DatabaseInitializer(hostActivity),
                            2,
                            4, selectedId,
                            null, bt.getId(),
                            fromButton);
                }
            });

            popupButton = v.findViewById(R.id.btContactWA);
            popupButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View bt) {
                    popup.dismiss();
                    AppointmentActions.perform(hostActivity, database,
                            new DatabaseInitializer(hostActivity),
                            1,
                            4, selectedId,
                            null, bt.getId(),
                            fromButton);
                }
            });
        }
        else
        {
            v.findViewById(R.id.btContactWA_parent).setVisibility(View.GONE);
            v.findViewById(R.id.btContactMSG_parent).setVisibility(View.GONE);
        }
        // The call row needs call support on the device and flag bit 1.
        if(true==ContactActions.isCallSupported(hostActivity) && (flags & 1)!=0)
        {
            //Call
            v.findViewById(R.id.btCall_parent).setVisibility(View.VISIBLE);
            View btCall = v.findViewById(R.id.btCall);
            btCall.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View bt) {
                    popup.dismiss();
                    AppointmentActions.perform(hostActivity, database,
                            new DatabaseInitializer(hostActivity),
                            1,
                            4, selectedId,
                            null, bt.getId(),
                            fromButton);
                }
            });
        }
        else
        {
            v.findViewById(R.id.btCall_parent).setVisibility(View.GONE);
        }
        //Location
        Button popupButton = v.findViewById(R.id.btMapCal);
        ContentValues vLoc = ReservationDb.getLocation(selectedId, hostActivity, database);
        // The map row shows only for an appointment with a location; its click goes through
        // onPopupAction to MapItemLocationAct.
        if(vLoc.getAsDouble("lat") == -1 && vLoc.getAsDouble("lng") == -1)
        {
            v.findViewById(R.id.btMapCal_parent).setVisibility(View.GONE);
        }
        else
        {
            popupButton.setTextColor(ThemeUtils.resolveColor(hostActivity, R.attr.attrTextColorPopup));
            popupButton.setEnabled(true);

            popupButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View bt) {
                    popup.dismiss();
                    onPopupAction(bt);
                }
            });
            v.findViewById(R.id.btMapCal_parent).setVisibility(View.VISIBLE);
        }
        // Contact person
        popupButton = v.findViewById(R.id.btContacts);
        // Wired, but its row is hidden just below, as are finish, delete and the bottom bar; of
        // the rows set up here, only edit, send, messaging, call and map can show.
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View bt) {
                popup.dismiss();
                onPopupAction(bt);
            }
        });
        v.findViewById(R.id.btFinish_parent).setVisibility(View.GONE);
        v.findViewById(R.id.btDelete_parent).setVisibility(View.GONE);
        v.findViewById(R.id.btContacts_parent).setVisibility(View.GONE);
        v.findViewById(R.id.linPopupBottom).setVisibility(View.GONE);
        // Shown anchored at fromButton with the theme index; each action button also hands
        // fromButton to AppointmentActions.
        builder.show(hostActivity, fromButton, ThemeUtils.getThemeIndex(hostActivity));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The progress layer is hidden for every result, cancels included, since onPopupAction
        // shows it before opening the location screen.
        findViewById(R.id.linProgressMain).setVisibility(View.GONE);
        if (resultCode != RESULT_OK) {

            return;
        }
        // Only the date-picker result changes selectedDate, and only when y is above 0; the day is
        // set to second 1 after midnight, with the current milliseconds kept. Any other OK result
        // still reloads markers through updateDateLabel.
        if (requestCode == this.getResources().getInteger(R.integer.CodeSelCalApp)) {

            Bundle extras = data.getExtras();
            if(extras.getInt("y")>0) {
                Calendar calNew = Calendar.getInstance();
                calNew.set(Calendar.SECOND, 1);
                calNew.set(Calendar.MINUTE, 0);
                calNew.set(Calendar.HOUR_OF_DAY, 0);
                calNew.set(Calendar.YEAR, extras.getInt("y"));
                calNew.set(Calendar.MONTH, extras.getInt("m"));
                calNew.set(Calendar.DAY_OF_MONTH, extras.getInt("d"));
                selectedDate = calNew.getTimeInMillis();
            }
        }
        updateDateLabel();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration){
        // The theme is applied again after a configuration change, and the layout listener is
        // added back because it removes itself after one pass, so the control margins are
        // recomputed for the new frame.
        super.onConfigurationChanged(configuration);
        ThemeUtils.applyViewTheme(hostActivity, R.id.map_main_content);
        // Re-attach the layout listener to the decor view
        if (layoutListener != null) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the no-title feature are applied before setContentView, which
        // requestWindowFeature requires.
        ThemeUtils.applyTheme(hostActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_main_osm);
        ThemeUtils.applyViewTheme(this, R.id.map_main_content);

        decorView = getWindow().getDecorView();
        // Places the overlaid controls below the visible frame's top: toolCal at r.top, and the
        // brightness and GPS controls 25dp (5dp + 20dp) lower. Removing itself keeps it from
        // running on every later layout.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // Detach after the first layout pass
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                int[] viewIds = { R.id.ll_brightness, R.id.linButGPS, R.id.toolCal };
                for (int viewId : viewIds) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(viewId).getLayoutParams();
                    if (viewId == R.id.toolCal) {
                        layoutParams.topMargin = r.top;
                    } else {
                        layoutParams.topMargin = r.top + getResources().getDimensionPixelSize(R.dimen._5dp) + getResources().getDimensionPixelSize(R.dimen._20dp);
                    }
                    findViewById(viewId).setLayoutParams(layoutParams);
                }

                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;
                // Whatever keypadHeight comes to, border ends at 20dp and becomes the logo's left,
                // right and bottom padding with a zero bottom margin.
                int keypadHeight = r.bottom - screenHeight - r.top;

                int border = getResources().getDimensionPixelSize(R.dimen._20dp);
                if (keypadHeight <= 0)
                {
                    border = getResources().getDimensionPixelSize(R.dimen._20dp);
                }

                border = getResources().getDimensionPixelSize(R.dimen._20dp);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.linLogo).getLayoutParams();
                layoutParams.bottomMargin = 0;
                findViewById(R.id.linLogo).setPadding(border, 0, border, border);
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The ee extra hides the back button; otherwise it closes the activity with
        // RESULT_CANCELED.
        if(getIntent().hasExtra("ee"))
        {
            findViewById(R.id.ibCalendarBack).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.ibCalendarBack).setVisibility(View.VISIBLE);
            findViewById(R.id.ibCalendarBack).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
        if(getIntent() != null && getIntent().getIntExtra("scsh", 0)==1)
        {
            scheduleMode=true;
        }
        else
        {
                scheduleMode=false;
        }
        // gpe only seeds the flag; initLocation replaces it with the stored setting when one
        // exists.
        gpsEnabled=((getIntent().getBooleanExtra("gpe", false)));

        // Pre-load database handle
        database = new DatabaseHelper(hostActivity);
        Calendar calNew = Calendar.getInstance();

        // initialTime keeps the moment of creation; calNew then becomes the chosen day, or today
        // when any of y, m, d is missing, at second 1 after midnight with the current milliseconds
        // kept.
        initialTime = calNew.getTimeInMillis();
        int y = getIntent().getIntExtra("y", -1);
        int m = getIntent().getIntExtra("m", -1);
        int d = getIntent().getIntExtra("d", -1);
        calNew.set(Calendar.SECOND, 1);
        calNew.set(Calendar.MINUTE, 0);
        calNew.set(Calendar.HOUR_OF_DAY, 0);
        if(y!=-1 && m!=-1 && d!=-1) {
            calNew.set(Calendar.YEAR, y);
            calNew.set(Calendar.MONTH, m);
            calNew.set(Calendar.DAY_OF_MONTH, d);
        }
        selectedDate = calNew.getTimeInMillis();
        updateDateLabel();
        mapConfig = new DefaultMapSettings();

        // OSMDroid user-agent configuration
        try {
            // osmdroid sends this value as the user agent of its tile requests; a failure here is
            // ignored.
            org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.hr2g.free");
        } catch (Exception e) {}

        File f=null;
        // When the cache helper reports external storage nothing is set here; otherwise the base
        // path and its tiles folder are created, and osmdroid's tile cache and offline-map folders
        // point at them, each step ignoring its own exception.
        if(true==new MapCacheHelper().isExternal(this.getApplicationContext()))
        {
        }
        else
        {
            f = new File(StoragePaths.getBasePath(hostActivity));

                try{f.mkdir();}catch(Exception e){}
                try{File fTile=new File(f.getPath() + "/tiles");fTile.mkdirs();}catch(Exception e){}
                // osm offline maps
                try {
                    org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.setCachePath(f.getPath() + "/tiles");
                }catch(Exception e){}
                try {
                    org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.setOfflineMapsPath(f.getPath());
                }catch(Exception e){}

        }

        // add osm mapview
        mapView = (MapView) findViewById(R.id.mapview);
        // Tile source and zoom limits come from DefaultMapSettings; the maximum of 19 set first is
        // replaced by mapConfig.getMaxZoom() a few lines down. Built-in zoom buttons are off,
        // leaving pinch zoom and the toolbar buttons.
        mapView.setTileSource(mapConfig.getTileSource());
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        initialZoom = defaultZoom;
        mapView.getController().setZoom(initialZoom);

        mapView.setMaxZoomLevel(19);

        // The opacity is applied again on each zoom because configure takes the current zoom
        // level.
        mapView.setMapListener(new MapAdapter() {
                                   @Override
                                   public boolean onZoom(ZoomEvent event) {
                                       for(Overlay overlay:mapView.getOverlays()) {
                                           if (overlay instanceof CustomerTileOverlay) {
                                               SharedPreferences sharedPref = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
                                               ((CustomerTileOverlay) overlay).configure(1, sharedPref.getInt(getString(R.string.settings_key_map_alpha), 1), mapView.getZoomLevel());
                                           }

                                       }
                                       return super.onZoom(event);
                                   }
                               }
        );

        // Built with the application context and the stored alpha, default 1, at the starting
        // zoom.
        CustomerTileOverlay  tileOverlay=new CustomerTileOverlay(mapView.getTileProvider(), getApplicationContext());
        tileOverlay.configure(1, getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt(getString(R.string.settings_key_map_alpha), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(tileOverlay);

        resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
        locationIcon = getResources().getDrawable(R.drawable.run);

        mapView.setMinZoomLevel(mapConfig.getMinZoom());
        mapView.setMaxZoomLevel(mapConfig.getMaxZoom());

        // Must be set before initLocation runs at the end of onCreate, since setGpsTracking
        // returns early while it is null.
        locationManager=(LocationManager) hostActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Location enable/disable
        ((LinearLayout) findViewById(R.id.linButGPS)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The GPS button flips tracking from whatever gpsEnabled holds now.
                if(gpsEnabled)
                {
                    setGpsTracking(false);
                }
                else
                {
                    setGpsTracking(true);
                }
            }
        });

        // Zoom out button
        ImageView zoomOutButton = findViewById(R.id.ivToolLeft);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(null==mapConfig){return;}
                if(null==mapView){return;}
                // Zoom buttons step one level and stop at mapConfig's limits; the redraw is posted
                // after the zoom change.
                if(mapView.getZoomLevel()>mapConfig.getMinZoom()){
                    mapView.getController().setZoom(mapView.getZoomLevel()-1);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        mapView.invalidate();
                    }
                });
            }
        });

        // Zoom in button
        ImageView zoomInButton = findViewById(R.id.ivToolRight);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(null==mapConfig){return;}
                if(null==mapView){return;}
                if(mapView.getZoomLevel()<mapConfig.getMaxZoom()){
                    mapView.getController().setZoom(mapView.getZoomLevel()+1);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.invalidate();
                    }
                });
            }
        });
        ((ImageButton) findViewById(R.id.ibCalendarL)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeDate(v);
            }
        });

        ((ImageButton) findViewById(R.id.ibCalendarR)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeDate(v);
            }
        });

        ((Button) findViewById(R.id.btCalendar)).setOnClickListener(new View.OnClickListener() {
            // Opens the date picker on the selected day; its result arrives in onActivityResult
            // under CodeSelCalApp.
            public void onClick(View v) {
                Calendar calNew = Calendar.getInstance();
                calNew.setTimeInMillis(selectedDate);
                Intent iCal = new Intent(hostActivity, DatePickerAct.class);
                iCal.putExtra("svi", R.id.btCalendar);
                iCal.putExtra("y", calNew.get(Calendar.YEAR));
                iCal.putExtra("m", calNew.get(Calendar.MONTH));
                iCal.putExtra("d", calNew.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(iCal, MapMainOSMAct.this.getResources().getInteger(R.integer.CodeSelCalApp));
            }
        });

        // Brightness controls
        findViewById(R.id.imageViewAuto).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Every brightness control first needs the write-settings grant; without it the
                // system screen opens and the click does nothing more.
                if(false==ensureWriteSettings(getApplicationContext()))
                {

                    int brightnessMode = Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // Toggles between manual and automatic; an unset mode counts as manual, so the
                    // first click then switches to automatic.
                    int mode = brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
                    Settings.System.putInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
                    updateBrightnessDisplay();
                }
            }
        });

        findViewById(R.id.imageViewLess).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(false==ensureWriteSettings(getApplicationContext()))
                {
                    int brightness = Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                    // This control raises the value: above 150 by 25, 71 to 150 by 15, then 255
                    // once over 240; 70 or less by 5. So 100 becomes 115, 230 becomes 255 and 40
                    // becomes 45. The mode is set to manual so the new value takes effect.
                    if(brightness>70)
                    {
                        if(brightness>150) {brightness+=25;}
                        else {brightness+=15;}
                        if(brightness>240){brightness=255;}
                    }
                    else
                    {
                        brightness+=5;
                    }

                    Settings.System.putInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                    Settings.System.putInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    updateBrightnessDisplay();
                }
            }
        });

        findViewById(R.id.imageViewMore).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {


                if(false==ensureWriteSettings(getApplicationContext()))
                {
                    int brightness = Settings.System.getInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                    // This control lowers the value: above 150 by 25, 71 to 150 by 15, 70 or less
                    // by 5 with a floor of 2. So 200 becomes 175, 72 becomes 57 and 4 becomes 2.
                    if(brightness>70)
                    {
                        if(brightness>150) {brightness-=25;}
                        else {brightness-=15;}
                    }
                    else
                    {
                        brightness-=5;
                        if(brightness<2)
                        {
                            brightness=2;
                        }
                    }

                        Settings.System.putInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                        Settings.System.putInt(hostActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        updateBrightnessDisplay();
                }
            }
        });

        // Opens the menu dialog; the picked item comes back through menuCallback.
        findViewById(R.id.ll_brightness).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                findViewById(R.id.popLayTop).setVisibility(View.GONE);
                new ActivityBanner().show(hostActivity);
                MenuDialog md=new MenuDialog();
                md.show(hostActivity, menuCallback);
            }
        });

        // The tile overlay and location layer go on last, once mapView, resourceProxy and
        // locationManager all exist.
        addTileOverlay();

        initLocation();
    }

    @Override public boolean onCreateOptionsMenu(final android.view.Menu menu)
    {
        findViewById(R.id.popLayTop).setVisibility(View.GONE);
        new ActivityBanner().show(hostActivity);
        MenuDialog md=new MenuDialog();
        md.show(hostActivity, menuCallback);
        // Returning false means no options menu is shown; the key only opens the menu dialog.
        return false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releases what onCreate set up: the layout listener, GPS updates and the database handle.
        if(null!=layoutListener){
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if(null!=locationManager && null!=gpsListener){
            locationManager.removeUpdates(gpsListener);
        }
        if(null!=database){database.close();}

    }

    /** Receives GPS location updates. */
    final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(final android.location.Location loc) {
            // Updates are dropped only when tracking is off outside schedule mode.
            if(false==gpsEnabled && false==scheduleMode){return;}
            currentLat = loc.getLatitude();
            currentLng = loc.getLongitude();
            if(lastLocation==null)lastLocation=new Location(LocationManager.GPS_PROVIDER);
            lastLocation.set(loc);
            // Stored as "lat,lng", the format initLocation splits on the next start.
            DatabaseInitializer.setValue(hostActivity, hostActivity.getString(R.string.settings_key_map_last), loc.getLatitude()+","+loc.getLongitude());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // In schedule mode the reading is overwritten with fixed values before
                    // drawing; currentLat/currentLng follow them, while lastLocation and the
                    // stored setting keep the received position.
                    if(true==scheduleMode) {
                        loc.setLatitude(52.614044);
                        loc.setLongitude(13.687142);
                        loc.setBearing(348);
                        loc.setSpeed(12);
                        currentLat = loc.getLatitude();
                        currentLng = loc.getLongitude();

                    }
                    if (loc == null) {
                        return;
                    }
                    // Readings at -1/-1 or 0/0 are skipped and draw nothing.
                    if (loc.getLatitude() == -1 && loc.getLongitude() == -1) {
                        return;
                    }
                    if (loc.getLatitude() == 0 && loc.getLongitude() == 0) {
                        return;
                    }
                    // Bearing stays -1 when the reading has none, and lastBearing then keeps its
                    // previous value.
                    float bearing=-1;
                    if(loc.hasBearing()) {

                        bearing=loc.getBearing();

                        lastBearing=bearing;
                    }
                    updateMarker(loc, bearing);

                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }
    };

    // Background overlay loader
    class OverlayLoadTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Passed to showDayMarkers; every call in this class passes true.
         */
        boolean keepCenter;
        String title = "", message = "";
        Activity activity;

        /**
         * Does its work in a runnable posted to handler, so all overlay changes happen on the main
         * thread; a null activity skips the work, and the result is always 1.
         */
        protected Integer loadOverlays(Void... params) {
            if (activity == null) return 1;

            try {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Overlay overlay=new Overlay(resourceProxy) {

                            @Override
                            protected void draw(Canvas canvas, MapView osmv, boolean shadow) {

                            }
                            /**
                             * Map scroll
                             */
                            @Override
                            public boolean onScroll(final android.view.MotionEvent e1, final android.view.MotionEvent e2, final float distanceX, final float distanceY, final org.osmdroid.views.MapView mapView) {
                                super.onScroll(e1, e2, distanceX, distanceY, mapView);
                                autoCenterSuspendUntil = System.currentTimeMillis() + 10000;
                                return false;
                            }
                            /**
                             * Map tap
                             */
                            @Override
                            public boolean onSingleTapConfirmed(android.view.MotionEvent e, org.osmdroid.views.MapView mapView) {
                                super.onSingleTapConfirmed(e, mapView);
                                hideSystemUi();
                                hostActivity.findViewById(R.id.popLayTop).setVisibility(View.GONE);
                                return false;
                            }
                        };

                        // Clearing drops every overlay, including the tile overlays and the marker
                        // overlay. The touch overlay is added back here; showDayMarkers adds a new
                        // tile overlay under the markers.
                        mapView.getOverlays().clear();
                        mapView.getOverlays().add(overlay);
                        ReservationMapHelper.showDayMarkers(
                                activity, database, handler, mapView, resourceProxy,
                                itemMap, selectedDate, scaleFactor, keepCenter);
                        // The GPS marker is redrawn after the clear; with no reading yet
                        // updateMarker gets null and re-adds the old emptied overlay.
                        updateMarker(lastLocation, lastBearing);
                        SharedPreferences sharedPref = hostActivity.getApplicationContext().getSharedPreferences(hostActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The map centre is stored as floats under lkmca/lkmco, the keys onStart
                        // reads back.
                        editor.putFloat("lkmca", (float) mapView.getMapCenter().getLatitude());
                        editor.putFloat("lkmco", (float) mapView.getMapCenter().getLongitude());
                        editor.commit();
                    }
                });
            } catch (Exception e) {
            }
            return 1;
        }
        /**
         * Hides the main progress layer through handler; called from onPostExecute.
         */
        protected void hideProgress(Integer result) {
            if (activity == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) activity.findViewById(R.id.linProgressMain)).setVisibility(View.GONE);

                }
            });
        }

        /**
         * Keeps the activity used to find the progress layer and handed to showDayMarkers, and the
         * keepCenter flag.
         */
        public OverlayLoadTask(Activity activity, boolean keepCenter) {
            this.activity = activity;
            this.keepCenter = keepCenter;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Runs only when the task is executed; refreshMarkers calls loadOverlays directly
            // instead.
            return loadOverlays(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideProgress(result);
        }

        @Override
        protected void onPreExecute() {
            // Shows the main progress layer through handler when the task is executed.
            if (activity == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) activity.findViewById(R.id.linProgressMain)).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes the brightness panel if it is open; otherwise the activity
                // finishes without setting a result.
                if(findViewById(R.id.popLayTop).getVisibility() == View.VISIBLE)
                {
                    findViewById(R.id.popLayTop).setVisibility(View.GONE);
                    return true;
                }
                finish();
                return true;
            default:
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // GPS updates stop while the screen is not shown; onResume starts them again.
        if(null!=locationManager){locationManager.removeUpdates(gpsListener);}
        // The centre is saved so onStart can restore it; commit writes synchronously before the
        // pause completes.
        SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("lkmca", (float) mapView.getMapCenter().getLatitude());
        editor.putFloat("lkmco", (float) mapView.getMapCenter().getLongitude());
        editor.commit();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // A result of 0 from handleResult leads to another enable attempt, which checks the
        // permission again.
        if(0==PermissionHelper.handleResult(this, handler, requestCode, permissions, grantResults)){
            setGpsTracking(true);
        }
    }

    /**
     * Restores the controls hidden by setFullScreen(true) when returning from the screenshot
     * dialog, and starts the GPS updates stopped in onPause again.
     */
    @Override protected void onResume() {
        super.onResume();
        setFullScreen(false);
        try {
            // Updates restart only while tracking is on; a refused permission is ignored here.
            if(gpsEnabled && null!=locationManager){locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4L, 5, gpsListener);}
        } catch (SecurityException ignored) {
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        hideSystemUi();
        GeoPoint center=null;
        // Centre priority: the saved map centre wins whenever either lkmca or lkmco is not -1,
        // then the target from initLocation; with neither, the map keeps its current position.
        if(-1.0==targetLat && -1.0==targetLng) {
        }
        else {
            center=new GeoPoint(targetLat, targetLng);
        }
        SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if (sharedPref.getFloat("lkmca", -1) != -1 || sharedPref.getFloat("lkmco", -1) != -1) {
            center = new GeoPoint(sharedPref.getFloat("lkmca", -1), sharedPref.getFloat("lkmco", -1));
        }
        if(center!=null) {
            mapView.getController().setCenter(center);
            mapView.invalidate();
        }
        // Markers for selectedDate load on every start; this is the first real load, since the one
        // in onCreate ran before mapView was assigned.
        refreshMarkers(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again whenever the window regains focus, such as after a
        // dialog closes.
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
