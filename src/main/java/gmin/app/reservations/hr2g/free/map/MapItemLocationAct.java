/*
 * Shows an osmdroid map that either displays a target position passed in the intent or, when the
 * "ee" extra is present, lets the user tap a position and store it in one of two preference slots
 * chosen by "l4". GPS fixes from LocationManager update currentLatitude/currentLongitude and
 * lastLocation, and updateMarkers rebuilds one ItemizedIconOverlay from those values and
 * targetLatitude/targetLongitude on each change. onCreate wires the views and then calls
 * reloadTileOverlay followed by setupMapState; the first clears every overlay and adds the tile
 * layer, and the second adds the touch overlay and draws the markers. A menu dialog offers map
 * type, marker scale, fixed zoom levels and sharing, and a brightness panel writes system settings
 * once write permission exists. A coordinate of -1 stands for "unset" throughout.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.reservations.cache.ConfirmDialog;
import app.reservations.cache.ContactActions;
import app.reservations.cache.PermissionHelper;
import cache.ResourceHelper;
import app.reservations.cache.ThemeUtils;
import app.reservations.cache.DatabaseInitializer;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SelPersonsAct;
import gmin.app.reservations.hr2g.free.StoragePaths;

import maps.ActionDialog;
import maps.BearingMarkerView;
import maps.CustomerTileOverlay;
import maps.DefaultMapSettings;
import maps.MapSettings;
import maps.MenuDialog;

import maps.MapCacheHelper;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapItemLocationAct extends ComponentActivity {

  /**
   * Alias for this activity, used as the Context inside the anonymous listeners and callbacks
   * below.
   */
  ComponentActivity activity = this;

  /**
   * Created on the main thread together with the activity. Location updates, delayed dialogs and
   * demo recentring are posted through it so they run on the UI thread.
   */
  Handler handler = new Handler();
  /**
   * Set in onCreate when the "scsh" extra equals 1. Every fix is then replaced by defaultPoint
   * with bearing 348 and speed 12, and fixes are still processed while gpsEnabled is false.
   */
  private boolean demoMode = false;

  /**
   * Built and added to this screen's map the first time this runs; later calls only refresh it
   * with the stored map type (default 1) and the current zoom.
   */
  CustomerTileOverlay tileOverlay = null;
  private void setupTileOverlay(MapView map, Context context) {
    if (tileOverlay == null) {
      tileOverlay = new CustomerTileOverlay(map.getTileProvider(), context);
      map.getOverlays().add(tileOverlay);
    }
    SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
    int mapType = preferences.getInt(context.getString(R.string.keyMapType), 1);

    final int currentZoomLevel = map.getZoomLevel();
    // The first argument is fixed at 1 here and in the zoom listener, whereas reloadTileOverlay
    // passes zoomLimits.getOverlayType().
    tileOverlay.configure(1, mapType, currentZoomLevel);
    map.invalidate();
  }

  /**
   * Read in onCreate from a stored setting and handed to ReservationMapHelper.formatDistance to
   * choose the unit format.
   */
  int distanceUnits = 0;
  /**
   * Comes from the "l4" extra, with a default of -1. Only 0 and 1 select a preference key pair
   * when saving or clearing; any other value writes nothing but still finishes with RESULT_OK.
   */
  int slotIndex = 0;
  /**
   * Never changed in this class. The distance panel in updateMarkers is shown only while it equals
   * 1.
   */
  private int trackingMode = 1;
  /**
   * While true, a single tap on the map moves the target to the tapped point. It is toggled by the
   * marker button that appears in pick mode.
   */
  boolean markerActive = false;
  /**
   * current* holds the device's own position, taken from a GPS fix or the stored last position.
   * target* holds the picked or passed-in point. Several checks treat the pair -1/-1 as unset.
   */
  double currentLatitude = -1, currentLongitude = -1, targetLatitude = -1, targetLongitude = -1;
  /**
   * Built in the share dialog callback, kept across recreation through onSaveInstanceState, and
   * sent as the message body in onActivityResult after the contact picker returns.
   */
  StringBuffer shareText;
  /**
   * Passed to startActivityForResult for the contact picker. It matches the 9032 case in
   * onActivityResult.
   */
  private final int requestCode = 9032;

  /**
   * Assigned in onCreate before reloadTileOverlay runs; reloadTileOverlay reads getOverlayType()
   * from it without a null check. The zoom buttons do check it for null.
   */
  MapSettings zoomLimits = null;
  int defaultZoom = 13;
  int initialZoom = defaultZoom;

  boolean gpsEnabled = false;
  /**
   * Used as the demo position; both the location listener and setupMapState write it into
   * currentLatitude/currentLongitude.
   */
  private static final GeoPoint defaultPoint = new GeoPoint(52.13127517700195, 13.646736145019531);
  float lastBearing = 0;
  /**
   * Copy of the most recent accepted fix. The rotating own-position marker is drawn only once this
   * is non-null, and it is rotated by this fix's bearing.
   */
  Location lastLocation = null;
  View decorView;
  /**
   * Cycles 1, 2, 3 through the marker-scale menu item and scales the whole MapView. When choosing
   * marker sizes, 1 selects the 512 dimensions, 2 the 1024 dimensions and any other value the 768
   * dimensions.
   */
  float scaleFactor = 1f;
  /**
   * Time in epoch milliseconds until which updateMarkers does not animate to the own position.
   * onScroll sets it to the current time plus 10 seconds.
   */
  long autoCenterSuspendUntil = 0;

  /**
   * Recreated by updateMarkers. The previous instance is emptied and removed from the map before
   * the new one is added.
   */
  private ItemizedIconOverlay markerOverlay;
  /**
   * Stays 1 in this class. It gates the touch overlay, reloadTileOverlay and the centred hotspot
   * of the direction arrow.
   */
  private int overlayMode = 1;
  private Drawable placeholderIcon = null;
  /**
   * The same list is handed to every new ItemizedIconOverlay. updateMarkers calls removeAllItems
   * on the previous overlay before adding new items to it.
   */
  private ArrayList overlayItems = new ArrayList();
  /**
   * Set to 0 whenever a target marker is placed, which is the index the target item takes in
   * overlayItems.
   */
  int selectedIndex = -1;

  /**
   * Returns true when the app may not yet write system settings, after opening the system screen
   * where the user can grant this, so callers must stop. Returns false when writing is already
   * allowed.
   */
  private boolean ensureWriteSettings(Context context) {
    if (!Settings.System.canWrite(getApplicationContext())) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
        Uri.parse("package:" + getPackageName()));
      startActivity(intent);
      return true;
    } else return false;
  }

  /**
   * One-shot listener created in onCreate that removes itself on first use. onConfigurationChanged
   * registers it again so the margins are recomputed after rotation, and onDestroy unregisters it.
   */
  ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

  /**
   * Prepares osmdroid before the map is used. When MapCacheHelper reports a non-external cache, it
   * creates the base directory and its "tiles" subdirectory and points the tile cache and
   * offline-map paths at them. Each step has its own try block, so one failure does not skip the
   * others. It then configures the MapView, adds the tile overlay, sets the zoom and its limits,
   * and installs a zoom listener.
   */
  private void initMapView(Activity activityContext) {
    try {
      // osmdroid sends this value as the HTTP User-Agent when it downloads tiles.
      OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.hr2g.free");
    } catch (Exception ignored) {}

    if (!new MapCacheHelper().isExternal(getApplicationContext())) {
      File basePath = new File(StoragePaths.getBasePath(activity));
      try {
        // mkdir creates only the last path level. The mkdirs call below then creates the "tiles"
        // folder, including any missing parents.
        basePath.mkdir();
      } catch (Exception ignored) {
      }
      try {
        String myCachePath = basePath.getPath() + "/tiles";
        File aCache = new File(myCachePath);
        aCache.mkdirs();
      } catch (Exception ignored) {
      }
      try {
        String myCachePath = basePath.getPath() + "/tiles";
        OpenStreetMapTileProviderConstants.setCachePath (myCachePath);
      } catch (Exception ignored) {
      }
      try {
        String offlineMapsPath = basePath.getPath();
        OpenStreetMapTileProviderConstants.setOfflineMapsPath (offlineMapsPath);
      } catch (Exception ignored) {
      }
    }

    final MapView mapView = activityContext.findViewById(R.id.topActivityMapviewMap);
    mapView.setTileSource(TileSourceFactory.MAPNIK);
    MapView.LayoutParams params = new MapView.LayoutParams(
      MapView.LayoutParams.MATCH_PARENT, MapView.LayoutParams.MATCH_PARENT, null,
      0, 0, 0);
    mapView.setBuiltInZoomControls(false);
    mapView.setMultiTouchControls(true);
    setupTileOverlay(mapView, activityContext.getApplicationContext());

    // The starting zoom is set before the min and max limits from DefaultMapSettings are applied.
    mapView.getController().setZoom(10);

    MapSettings settings = new DefaultMapSettings();
    mapView.setMinZoomLevel(settings.getMinZoom());
    mapView.setMaxZoomLevel(settings.getMaxZoom());

    // On every zoom change, each CustomerTileOverlay on the map is reconfigured with the stored
    // map type (default 1) and the new zoom level, matching what setupTileOverlay does at
    // start-up.
    mapView.setMapListener(new MapAdapter() {
      @Override
      public boolean onZoom(final ZoomEvent event) {
        for (Overlay overlay: mapView.getOverlays()) {
          if (overlay instanceof CustomerTileOverlay) {
            SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            int mapType = settings.getInt(getString(R.string.keyMapType), 1);
            ((CustomerTileOverlay) overlay).configure(1, mapType, mapView.getZoomLevel());
          }
        }
        return super.onZoom(event);
      }
    });
  }

  /**
   * Rebuilds the whole marker layer from the current fields. With a GPS fix and a target set,
   * overlayItems ends up as [target, direction arrow, own position]: the own marker is appended,
   * the target is inserted at 0 and the arrow at 1. When moved is false and no scroll happened in
   * the last 10 s, the map animates to the own position. When location is null, the own marker and
   * the distance panel are dropped.
   */
  private void updateMarkers(final Location location, float newBearing, final boolean moved) {
    // location might be null!
    MapView mapView = findViewById(R.id.topActivityMapviewMap);
    if (mapView == null) return;

    GeoPoint geoPoint = null;
    // Filled only when a target exists. It is the destination for the distance and for the arrow
    // bearing.
    Location targetLocation = new Location("gps");

    //cleanup
    if (markerOverlay != null) markerOverlay.removeAllItems();
    if (markerOverlay != null) mapView.getOverlays().remove(markerOverlay);

    if (location != null && gpsEnabled == true) {
      //position overlay; before the first fix the own position is unset (-1/-1), so the passed
      //location is used
      geoPoint = (currentLatitude == -1 && currentLongitude == -1) ? new GeoPoint(location.getLatitude(), location.getLongitude()) : new GeoPoint(currentLatitude, currentLongitude);

      if (!moved && System.currentTimeMillis() > autoCenterSuspendUntil) //user not scrolling the map currently
        mapView.getController().animateTo(geoPoint);

      OverlayItem overlayItem = new OverlayItem("a", "n", geoPoint);

      // The own marker needs lastLocation, so a location passed in before any GPS fix (from a tap
      // or reloadTileOverlay) adds no own-position item.
      if (this.overlayMode == 1 && lastLocation != null) {
        overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

        BearingMarkerView imageView = new BearingMarkerView(this, lastLocation.getBearing());
        // Worked example: with scaleFactor 2, the square own icon uses mapMarkerOwn1024Size. With
        // 3 it falls through to the 768 dimension.
        int iconSize = scaleFactor == 1f ? getResources().getDimensionPixelSize(R.dimen.mapMarkerOwn512Size) : scaleFactor == 2f ? getResources().getDimensionPixelSize(R.dimen.mapMarkerOwn1024Size) : getResources().getDimensionPixelSize(R.dimen.mapMarkerOwn768Size);
        imageView.setImageBitmap(Bitmap.createScaledBitmap(ThemeUtils.loadBitmap(activity, R.drawable.ico_map_pos_min_512), iconSize, iconSize, true));
        overlayItem.setMarker(imageView.getDrawable());
        overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

        overlayItems.add(overlayItem);
      }

    }

    int targetItemLayerIndex = -1;
    // Because the test uses ||, a target with only one coordinate equal to -1 is still drawn.
    if (targetLatitude != -1 || targetLongitude != -1) {
      targetLocation.setLatitude(targetLatitude);
      targetLocation.setLongitude(targetLongitude);

      GeoPoint geoPointTarget = new GeoPoint(targetLatitude, targetLongitude);
      OverlayItem overlayItem = new OverlayItem("t", "t", geoPointTarget);
      overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

      int iconSize = scaleFactor == 1f ? getResources().getDimensionPixelSize(R.dimen.mapMarkerMarker512Size) : scaleFactor == 2f ? getResources().getDimensionPixelSize(R.dimen.mapMarkerMarker1024Size) : getResources().getDimensionPixelSize(R.dimen.mapMarkerMarker768Size);
      Bitmap markerBitmap = ThemeUtils.loadBitmap(activity, R.drawable.ico_map_marker_512);
      // The pin is 70% as wide as it is tall. For example, an iconSize of 100 px gives a 70 x 100
      // px bitmap, anchored at its bottom centre.
      Bitmap resizedBitmap = Bitmap.createScaledBitmap(markerBitmap, (int)(0.7f * iconSize), iconSize, true);
      BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), resizedBitmap);
      overlayItem.setMarker(bitmapDrawable);

      // Inserting at index 0 keeps the target first, ahead of any own-position item appended
      // earlier.
      overlayItems.add(0, overlayItem);
      targetItemLayerIndex = 0;

      selectedIndex = 0;
    }

    // The distance panel and arrow appear only outside pick mode, with tracking on, a previous
    // fix, a passed location and a target. In every other case the panel is hidden.
    if (getIntent().hasExtra("ee") == false && gpsEnabled == true && this.trackingMode == 1 && lastLocation != null && location != null && (targetLatitude != -1 || targetLongitude != -1)) {
      ((LinearLayout) findViewById(R.id.topActivityLinearLayoutDirections)).setVisibility(View.VISIBLE);

      // The distance is measured from the stored own position, not from the location argument,
      // which may be a tapped point.
      Location source = new Location("gps");
      source.setLatitude(currentLatitude);
      source.setLongitude(currentLongitude);

      // formatDistance is expected to return a number string and a unit string. Any other shape
      // leaves the labels unchanged.
      String[] distance = ReservationMapHelper.formatDistance(ReservationMapHelper.distanceMeters(activity, source, targetLocation), distanceUnits);
      if (distance != null && distance.length == 2) {
        ((TextView) findViewById(R.id.topActivityTextViewDistanceNumbers)).setText(distance[0]);
        ((TextView) findViewById(R.id.topActivityTextViewDistanceUnit)).setText(distance[1]);
      }

      OverlayItem overlayItem = new OverlayItem("t", "n", geoPoint);
      if (this.overlayMode == 1)
        overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

      // The arrow is rotated by the bearing in degrees from the own position to the target, as
      // computed by Location.bearingTo. It is placed at the own position.
      BearingMarkerView imageView = new BearingMarkerView(this, ((float)source.bearingTo(targetLocation)));
      int iconSize = scaleFactor == 1f ? getResources().getDimensionPixelSize(R.dimen.mapMarkerTarget512Size) : scaleFactor == 2f ? getResources().getDimensionPixelSize(R.dimen.mapMarkerTarget1024Size) : getResources().getDimensionPixelSize(R.dimen.mapMarkerTarget768Size);
      imageView.setImageBitmap(Bitmap.createScaledBitmap(ThemeUtils.loadBitmap(activity, R.drawable.ico_map_place_min_512), iconSize, iconSize, true));
      overlayItem.setMarker(imageView.getDrawable());
      // targetItemLayerIndex is always 0 here, because this branch needs a target, so the arrow
      // lands at index 1, right after the target.
      overlayItems.add(targetItemLayerIndex+1, overlayItem);

    } else {
      ((LinearLayout) findViewById(R.id.topActivityLinearLayoutDirections)).setVisibility(View.GONE);
    }

    // A new overlay is built only when there is something to show. Otherwise the previous, already
    // emptied overlay object is added back below.
    if (location != null || targetLatitude != -1 || targetLongitude != -1) {
      final ResourceProxyImpl resourceProxy = new ResourceProxyImpl(MapItemLocationAct.this.getLayoutInflater().getContext().getApplicationContext());
      markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems,
      new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
          // Both gesture handlers return true, reporting the tap or long press as handled, and
          // take no further action.
          public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
            return handleTapUp(index, item);
          }
          public boolean onItemLongPress(final int index, final OverlayItem item) {
            return handleLongPress(index, item);
          }

        public boolean handleLongPress(int index, OverlayItem item) {
          return true;
        }

        public boolean handleTapUp(int index, OverlayItem item) {
          return true;
        }
      }, resourceProxy);
    }

    // Adding the overlay at the end of the list draws the markers after the tile and touch
    // overlays that are already there.
    if (markerOverlay != null) mapView.getOverlays().add(markerOverlay);
    mapView.invalidate();
  }

  /**
   * Rebuilds the overlay stack. It clears every overlay, including the tile overlay from
   * initMapView and the touch overlay from setupMapState. It then adds a fresh CustomerTileOverlay
   * and redraws markers at the own position with moved=true so the map does not animate. Because
   * the touch overlay is removed, callers follow this with setupMapState. It needs zoomLimits to
   * be set.
   */
  private void reloadTileOverlay() {
    if (this.overlayMode != 1) return;

    Context context = this.activity;
    SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
    int mapType = settings.getInt(getString(R.string.keyMapType), 1);

      ((LinearLayout) findViewById(R.id.topActivityLinearLayoutDirections)).setBackgroundColor(Color.TRANSPARENT);
      ((LinearLayout) findViewById(R.id.topActivityLinearLayoutBottom)).setBackgroundColor(Color.argb(0x0a, 0, 0, 0x00));


    MapView mapView = findViewById(R.id.topActivityMapviewMap);
    if (mapView == null) return;

    // The tileOverlay field still refers to the overlay created by setupTileOverlay; only this
    // local instance stays on the map.
    mapView.getOverlays().clear();

    CustomerTileOverlay tileOverlayLocal = new CustomerTileOverlay(mapView.getTileProvider(), activity);
    tileOverlayLocal.configure(zoomLimits.getOverlayType(), mapType, ((MapView) findViewById(R.id.topActivityMapviewMap)).getZoomLevel());
    mapView.getOverlays().add(tileOverlayLocal);

    // The own position is passed even when it is still -1/-1. updateMarkers then uses this
    // location for the own marker only if a previous fix exists.
    Location locationLocal = new Location("gps");
    locationLocal.setLatitude(currentLatitude);
    locationLocal.setLongitude(currentLongitude);
    this.updateMarkers(locationLocal,0f,true);
  }

  /**
   * Shows "Auto" with a sync icon in automatic mode. Otherwise it converts the 0–255 brightness
   * value to a percentage with integer division: for example, 128 gives 12800 / 255 = 50%.
   */
  private void updateBrightnessLabel() {
        TextView brightnessLabel = findViewById(R.id.topActivityTextViewBrightnessValue);
        int mode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            brightnessLabel.setText("Auto");
            ((ImageView) findViewById(R.id.topActivityImageViewBrightness)).setImageResource(R.drawable.ico_progress_sync_24_w);
        } else {
            int rawValue = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            int percentage = (rawValue * 100) / 255;
            brightnessLabel.setText(percentage + "%");
            ((ImageView) findViewById(R.id.topActivityImageViewBrightness)).setImageResource(0);
        }
    }


  /**
   * Turns GPS tracking on or off and stores the choice as "1" or "0" under keyGPS, which
   * setupMapState reads on the next start. When a permission request is still pending it returns
   * early, and onRequestPermissionsResult calls it again with true once handleResult yields 0. It
   * does nothing before onCreate has assigned locationManager.
   */
  private void setLocationTracking(boolean settingTracking) {
    if (this.locationManager == null) return;

    if (settingTracking == true) {
      if (true == PermissionHelper.requestPermission(this, handler, 2)) return;
      LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
      try {
        // open the location settings if GPS is switched off
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            public void run() {
              Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              activity.startActivity(settingsIntent);
            }
          }, 800);
        }
      } catch (Exception ignored) {
      }
      try {
        // Asks for updates at most every 4 ms and after at least 5 m of movement, delivered to
        // locationListener on this thread's looper.
        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5, locationListener);
        DatabaseInitializer.setValue(activity, activity.getString(R.string.keyGPS), "1");
        gpsEnabled = true;
        ((ImageView) findViewById(R.id.imageViewMapMarkerTracking)).setImageResource(ThemeUtils.resolveResourceId(activity, R.attr.iconMapSync));
        // In demo mode an empty fix is pushed immediately, and the listener's posted runnable
        // replaces its coordinates with defaultPoint.
        if (demoMode == true) locationListener.onLocationChanged(new Location("gps"));
      } catch (SecurityException ignored) {
      }
    } else {
      this.locationManager.removeUpdates(this.locationListener);
      DatabaseInitializer.setValue(activity, activity.getString(R.string.keyGPS), "0");
      gpsEnabled = false;
      ((ImageView) findViewById(R.id.imageViewMapMarkerTracking)).setImageResource(ThemeUtils.resolveResourceId(activity, R.attr.iconMapPosFix));
    }
    // Passing a null location removes the own marker and hides the distance panel, while keeping
    // the target marker.
    this.updateMarkers(null, 0f, false);
  }



  /**
   * Handles GPS fixes. Each accepted fix is stored in the own position and copied into
   * lastLocation, and its "lat,lng" is persisted under keyLastLatLon, for example "48.5,11.25".
   * The marker update is then posted to handler. These fields are written before the validity
   * checks in the runnable, so a 0/0 fix is stored but never drawn.
   */
  final LocationListener locationListener = new LocationListener() {

    public void onLocationChanged( final Location location ) {

      if (gpsEnabled == false) {
        if (demoMode == false) return;
      }
      currentLatitude = location.getLatitude();
      currentLongitude = location.getLongitude();

      if (lastLocation == null)
        lastLocation = new Location("gps");
      lastLocation.set(location);

      DatabaseInitializer.setValue(activity, activity.getString(R.string.keyLastLatLon), location.getLatitude() + "," + location.getLongitude());

      handler.post(new Runnable() {

        @Override
        public void run() {
          if (demoMode == true) {
            location.setLatitude(defaultPoint.getLatitude());
            location.setLongitude(defaultPoint.getLongitude());
            location.setBearing(348);
            location.setSpeed(12);
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();

          }

          if (location == null) return;
          if (location.getLatitude() == -1 && location.getLongitude() == -1) return; //invalid GPS location received
          if (location.getLatitude() == 0 && location.getLongitude() == 0) return; //invalid GPS location received

          // A value of -1 means the fix carries no bearing. lastBearing then keeps the previous
          // value.
          float bearing = -1;
          if (location.hasBearing() == true) {
            bearing = location.getBearing();
            lastBearing = bearing;
          }
          updateMarkers(location, bearing, false);
        }
      } );
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
  };

  /**
   * Assigned in onCreate. While it is null, setLocationTracking does nothing.
   */
  LocationManager locationManager = null;

  // resets the stored reference position of the selected slot once the dialog is confirmed
  final Handler.Callback saveCallback = new Handler.Callback() {
    public boolean handleMessage(final Message msg) {

      // Reacts only to the confirm button of the dialog; any other button id leaves the slot
      // untouched.
      if (msg.arg1 != R.id.archivebutton2) return false;

      SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Activity.MODE_PRIVATE).edit();

      if (slotIndex == 0) {
        spe.putFloat(getString(R.string.keyProximityTravelGpsReferenceLatitudeOne), -1);
        spe.putFloat(getString(R.string.keyProximityTravelGpsReferenceLongitudeOne), -1);
      } else if (slotIndex == 1) {
        spe.putFloat(getString(R.string.keyProximityTravelGpsReferenceLatitudeTwo), -1);
        spe.putFloat(getString(R.string.keyProximityTravelGpsReferenceLongitudeTwo), -1);
      }
      // commit writes synchronously, so the reset values are stored before the activity finishes
      // with RESULT_OK.
      spe.commit();
      setResult(Activity.RESULT_OK);
      MapItemLocationAct.this.finish();

      return false;
    }
  };

  /**
   * Receives the id of the chosen menu entry in msg.arg1. Every branch returns false.
   */
  final Handler.Callback menuCallback = new Handler.Callback() {
    public boolean handleMessage(final Message msg) {
      applyUiVisibility();

      switch (msg.arg1) {

        case R.id.menuItemMapType: //map type selection

            applyUiVisibility();

            // The map-type dialog opens 200 ms later, after the menu dialog is gone. Its buttons
            // map to types 1–4, the brightness button opens the brightness panel, and any other
            // button gives -1.
            handler.postDelayed(new Runnable() {
          public void run() {
                ActionDialog.show(activity, new Handler.Callback() {
                public boolean handleMessage(final Message msg) {

                  int mapTypeCurrent = 0;
                  switch (msg.arg1) {
                      case R.id.AlrertDialogButtonMapTypeDrawn: mapTypeCurrent = 1; break;
                      case R.id.AlrertDialogButtonMapTypeCycled: mapTypeCurrent = 2; break;
                      case R.id.AlrertDialogButtonMapTypeTransport: mapTypeCurrent = 3; break;
                      case R.id.AlrertDialogButtonMapTypeReference: mapTypeCurrent = 4; break;
                      case R.id.AlrertDialogButtonMapBrightnessMenu:
                            // The brightness panel is shown only if system settings may already be
                            // written. Otherwise the permission screen opens and nothing else
                            // happens.
                            if (!ensureWriteSettings(getApplicationContext())) {
                                applyUiVisibility();
                                updateBrightnessLabel();
                                findViewById(R.id.topActivityLayoutBrightness).setVisibility(View.VISIBLE);
                            }
                            return true;
                      default: mapTypeCurrent = -1; break;
                  }

                  if (mapTypeCurrent != -1) {

                    // The intent targets this same activity class and carries the current extras
                    // and gpsEnabled. When ResourceHelper.applyMapType returns true nothing more
                    // happens here. Otherwise, including when the choice is -1, the overlays are
                    // rebuilt in place by reloadTileOverlay followed by setupMapState.
                    Intent intent = new Intent(activity, activity.getClass());
                    intent.putExtra("gpe", gpsEnabled);
                    if (getIntent() != null) {
                      if (getIntent().hasExtra("ee")) intent.putExtra("ee", 1);
                      intent.putExtra("scsh", getIntent().getIntExtra("scsh", 0));
                      intent.putExtra("l4", getIntent().getIntExtra("l4", -1));
                      if (getIntent().hasExtra("lt") == true && getIntent().getStringExtra("lt").isEmpty() == false)
                        intent.putExtra("lt", getIntent().getStringExtra("lt"));
                      if (getIntent().hasExtra("lat") == true && getIntent().hasExtra("lng") == true) {
                          intent.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
                          intent.putExtra("lng", getIntent().getDoubleExtra("lng", -1));
                      }
                    }
                    if (true == ResourceHelper.applyMapType(activity, mapTypeCurrent, intent)) {
                      return true;
                    }
                  }

                  reloadTileOverlay();
                  setupMapState();

                  return false;
                }
              }
            );
              }
            }, 200);

            return false;

        case R.id.topActivityLinearLayoutResolution: //marker scale
          MapView map = findViewById(R.id.topActivityMapviewMap);
          if (map == null) return false;
          // Cycles 1 → 2 → 3 → 1 and scales the whole map view by that factor. Markers are redrawn
          // only when both target coordinates are set; the target is passed as the location with
          // moved=true, so the view does not recentre.
          if (scaleFactor == 1f) scaleFactor = 2f;
          else if (scaleFactor == 2f) scaleFactor = 3f;
          else scaleFactor = 1f;
          map.setScaleX(scaleFactor);
          map.setScaleY(scaleFactor);
          if (targetLatitude != -1d && targetLongitude != -1d) {
            Location targetLocation = new Location("gps");
            targetLocation.setLatitude(targetLatitude);
            targetLocation.setLongitude(targetLongitude);
            updateMarkers(targetLocation, 0f, true);
          }
          return false;

        case R.id.menuItemShareLocation: //share the target position
          // Sharing needs a target; when both coordinates are -1 nothing happens.
          if (targetLatitude == -1 && targetLongitude == -1) return false;
          // String.format uses the default locale, which may use a comma as decimal separator.
          // Replacing it keeps the coordinate valid in links: 12.3456789 becomes "12.345679" in
          // every locale.
          final String latitudeText = String.format("%.6f", targetLatitude).replace(",", ".");
          final String longitudeText = String.format("%.6f", targetLongitude).replace(",", ".");
          ResourceHelper.showShareDialog(activity, findViewById(R.id.menu), getString(R.string.miPro), new Handler.Callback() {
            public boolean handleMessage(final Message msg) {
              if (msg == null) return false;
              // Two links are built from the resource prefixes, both pointing at zoom level 14.
              // Only the phone-number choice starts the text with a title line.
              String share = getString(R.string.middleLinesCaptionOneIsGMAPS) + latitudeText + "," + longitudeText + "/@" + latitudeText + "," + longitudeText + ",14z";
              String shareOsm = getString(R.string.middleLinesCaptionOneIsWWW) + latitudeText + "&mlon=" + longitudeText + "#map=14/" + latitudeText + "/" + longitudeText;
              shareText = new StringBuffer();
              if (msg.arg1 == R.id.viewCompletePhoneNumberSharedVCF) shareText.append(getString(R.string.diWithoutQuestionmark) + "\n");
              shareText.append("\n" + getString(R.string.shareMessageWithoutQuestionmark) + "  " + Uri.parse(share));
              shareText.append("\n\n" + getString(R.string.shareOsmCaption) + "  " + Uri.parse(shareOsm));
              shareText.append("\n\n" + getString(R.string.diTitleSpecialInstructions));
              Intent intent = null;
              // The email choice opens SelPersonsAct with "ct" 2 and the SMS choice with "ct" 1.
              // The chosen id travels back in "svi", so onActivityResult can pick the sending
              // path.
              switch (msg.arg1) {
                case R.id.viewEmailAddressSharedVCF:
                  intent = new Intent(activity, SelPersonsAct.class);
                  intent.putExtra("ct", 2);
                  intent.putExtra("svi", R.id.viewEmailAddressSharedVCF);
                  startActivityForResult(intent, requestCode);
                  break;
                case R.id.viewCompletePhoneNumberSharedVCF:
                  intent = new Intent(activity, SelPersonsAct.class);
                  intent.putExtra("ct", 1);
                  intent.putExtra("svi", R.id.viewCompletePhoneNumberSharedVCF);
                  startActivityForResult(intent, requestCode);
                  break;
                default:
                  break;
              }
              return false;
            }
          });

          return false;

        // The three zoom entries jump to fixed levels 18, 13 and 15, then fall out of the switch.
        case R.id.menuItemZoom18:
          MapView zoom18Map = findViewById(R.id.topActivityMapviewMap);
          if (zoom18Map == null) return false;
          zoom18Map.getController().setZoom(18);
          break;

        case R.id.menuItemZoom13:
          MapView zoom13Map = findViewById(R.id.topActivityMapviewMap);
          if (zoom13Map == null) return false;
          zoom13Map.getController().setZoom(13);
          break;

        case R.id.menuItemZoom15:
          MapView zoom15Map = findViewById(R.id.topActivityMapviewMap);
          if (zoom15Map == null) return false;
          zoom15Map.getController().setZoom(15);
          break;

        default:
          return false;
      }

      return false;
    }
  };



  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    // The theme is reapplied and the one-shot layout listener is registered again, so the top
    // margins follow the new window frame after rotation.
    super.onConfigurationChanged(newConfig);
    ThemeUtils.applyViewTheme(activity, R.id.topActivityRootLayout);
    if (layoutListener != null) decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A share text built before the screen was recreated is still needed when the picker returns.
    if (savedInstanceState != null && savedInstanceState.getString("shareText") != null) shareText = new StringBuffer(savedInstanceState.getString("shareText"));

    ThemeUtils.applyTheme(activity);
    // Window features must be requested before setContentView, otherwise Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE); //removing default app title

    setContentView(R.layout.activity_top);

    ThemeUtils.applyViewTheme(this, R.id.topActivityRootLayout);

    decorView = this.getWindow().getDecorView();

    // Runs once after the first layout. It pushes four top views down by rect.top, the top of the
    // visible frame, so they clear the status bar under the fullscreen flags. The bottom padding
    // always ends up as the H10SpaceExt01 dimension, because the value is assigned unconditionally
    // after the computed one.
    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
        public void onGlobalLayout() {
          // The listener removes itself first so later layout passes do not run it again.
          decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
          int[] viewIds = new int[] {R.id.menu, R.id.topActivityLinearLayoutBottom, R.id.topActivityLinearLayoutRecursiveyear, R.id.topActivityLinearLayoutDirections};
          for (int viewID: viewIds) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(viewID).getLayoutParams();
            params.topMargin = rect.top;
            findViewById(viewID).setLayoutParams(params);
          }

          WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
          Display display = wm.getDefaultDisplay();
          Point size = new Point();
          display.getSize(size);
          int bottomPadding = rect.bottom - size.y - rect.top;
          if (bottomPadding <= 0) {
            bottomPadding = getResources().getDimensionPixelSize(R.dimen.H10SpaceExt01);
          }
          bottomPadding = getResources().getDimensionPixelSize(R.dimen.H10SpaceExt01);

          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.topActivityLinearLayoutArea).getLayoutParams();
          params.bottomMargin = bottomPadding;
          findViewById(R.id.topActivityLinearLayoutArea).setPadding(bottomPadding, 0, bottomPadding, bottomPadding);
        }
      };

    decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    // With "ee" the screen is in pick mode and uses its own save and close buttons instead of the
    // back button.
    if (getIntent().hasExtra("ee") == true) {
    findViewById(R.id.topActivityButtonBack).setVisibility(View.GONE);
    } else {
      findViewById(R.id.topActivityButtonBack).setVisibility(View.VISIBLE);
      findViewById(R.id.topActivityButtonBack).setOnClickListener(new View.OnClickListener() {
          @Override
        public void onClick(final View view) {
          setResult(Activity.RESULT_CANCELED);
          MapItemLocationAct.this.finish();
        }
      });
    }

    if (getIntent() != null && getIntent().getIntExtra("scsh", 0) == 1) this.demoMode = true;
    else this.demoMode = false;

    // Coordinates are reset before the map is built, so nothing left over from a previous run is
    // drawn.
    currentLatitude = -1;
    currentLongitude = -1;
    targetLatitude = -1;
    targetLongitude = -1;

    initMapView(this);

    // The "gpe" extra is only a starting value; setupMapState overrides it whenever keyGPS has a
    // stored value.
    gpsEnabled = getIntent().getBooleanExtra("gpe", false);
    slotIndex = getIntent().getIntExtra("l4", -1);

    if (getIntent().hasExtra("lt") == true && getIntent().getStringExtra("lt").isEmpty() == false)
      ((TextView) findViewById(R.id.topActivityTextViewAbsenceLabelContent)).setText(activity.getString(R.string.diWithoutQuestionmark) + "  " + getIntent().getStringExtra("lt"));

      try {
          // A missing or non-numeric setting leaves distanceUnits at 0.
          distanceUnits = Integer.parseInt(DatabaseInitializer.getValue(activity, getString(R.string.keyReservationMapCoordinateDistance)));
      } catch (Exception e) {}

    // Must be set before any reloadTileOverlay call, which reads getOverlayType() from it.
    zoomLimits = new DefaultMapSettings();

    defaultZoom = initialZoom;

    SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
    int mapType = settings.getInt(getString(R.string.keyMapType), 1);

    // Map types 3 and 4 get an extra rebuild here. The unconditional reloadTileOverlay at the end
    // of onCreate rebuilds again for every type.
    if (mapType == 3 || mapType == 4) {
      reloadTileOverlay();
    }

    placeholderIcon = getResources().getDrawable(R.drawable.ico_map_placeholder);
    // From here on setLocationTracking can act. The later call in setupMapState relies on this.
    locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

      // The bottom bar toggles GPS tracking according to gpsEnabled.
      findViewById(R.id.topActivityLinearLayoutBottom).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (gpsEnabled) {
                setLocationTracking(false);
            } else {
                setLocationTracking(true);
            }
        }
      });

      markerActive = false;
      // Outside pick mode the menu button is shown. In pick mode the marker toggle replaces it and
      // switches markerActive, showing the edit or fixed icon.
      if (getIntent().hasExtra("ee") == false) {
        findViewById(R.id.topActivityLinearLayoutRecursiveyear).setVisibility(View.GONE);
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
              MenuDialog actionDialog = new MenuDialog();
            actionDialog.show(activity, menuCallback);
          }
        });
      } else {
        findViewById(R.id.topActivityLinearLayoutRecursiveyear).setBackgroundResource(R.drawable.bg_marker_inactive);
        findViewById(R.id.topActivityLinearLayoutRecursiveyear).setOnClickListener(new View.OnClickListener() {
            @Override
          public void onClick(final View view) {
            if (markerActive == false) {
              markerActive = true;
              findViewById(R.id.topActivityLinearLayoutRecursiveyear).setBackgroundResource(R.drawable.bg_marker_active);
              ((ImageView) findViewById(R.id.imageViewSpecialMarker)).setImageResource(R.drawable.ico_marker_edit);
              findViewById(R.id.topActivityLinearLayoutAutdportrait).setVisibility(View.VISIBLE);
            } else {
              markerActive = false;
                findViewById(R.id.topActivityLinearLayoutRecursiveyear).setBackgroundResource(R.drawable.bg_marker_inactive);
                ((ImageView) findViewById(R.id.imageViewSpecialMarker)).setImageResource(R.drawable.ico_marker_fixed);

            }
          }
        });
        ((LinearLayout) findViewById(R.id.topActivityLinearLayoutRecursiveyear)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.menu)).setVisibility(View.GONE);
      }

      ((ImageView) findViewById(R.id.topActivityLinearLayoutZoomIn)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // This button lowers the zoom level by one while it is above the minimum from
          // zoomLimits.
          MapView mapView = findViewById(R.id.topActivityMapviewMap);
          if (mapView == null) return;
          if (zoomLimits == null) return;
          if (mapView.getZoomLevel() > zoomLimits.getMinZoom())
            mapView.getController().setZoom(mapView.getZoomLevel() - 1);
          mapView.invalidate();
        }
      });
      ((ImageView) findViewById(R.id.topActivityLinearLayoutZoomOut)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // This button raises the zoom level by one while it is below the maximum from
          // zoomLimits.
          MapView mapView = findViewById(R.id.topActivityMapviewMap);
          if (mapView == null) return;
          if (zoomLimits == null) return;
          if (mapView.getZoomLevel() < zoomLimits.getMaxZoom())
            mapView.getController().setZoom(mapView.getZoomLevel() + 1);
          mapView.invalidate();
        }
      });

      if (getIntent().hasExtra("ee") == false) {
      findViewById(R.id.topActivityLinearLayoutAutdportrait).setVisibility(View.GONE);
    } else {
      findViewById(R.id.topActivityLinearLayoutAutdportrait).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.topActivityImageButtonSave)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            // Saves the target into the slot chosen by slotIndex. Storing floats keeps about seven
            // significant digits, and a target that is still unset is saved as -1.
            SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Activity.MODE_PRIVATE).edit();
            if (slotIndex == 0) {
              spe.putFloat(getString(R.string.keyProximityTravelGpsReferenceLatitudeOne), (float) targetLatitude);
              spe.putFloat(getString(R.string.keyProximityTravelGpsReferenceLongitudeOne), (float) targetLongitude);
            } else if (slotIndex == 1) {
              spe.putFloat(getString(R.string.keyProximityTravelGpsReferenceLatitudeTwo), (float) targetLatitude);
              spe.putFloat(getString(R.string.keyProximityTravelGpsReferenceLongitudeTwo), (float) targetLongitude);
            }
            spe.commit();
            setResult(Activity.RESULT_OK);
            MapItemLocationAct.this.finish();
          }
        });
        ((ImageButton) findViewById(R.id.topActivityButtonClose)).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(final View view) {
            activity.setResult(Activity.RESULT_CANCELED);
            MapItemLocationAct.this.finish();
          }
        });
    }

      findViewById(R.id.topActivityImageViewBrightness).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the system brightness mode between manual and automatic, once write
            // permission is granted.
            if (ensureWriteSettings(getApplicationContext()) == true) return;

            ContentResolver resolver;
            int mode = Settings.System.getInt((activity).getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,  Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                resolver = activity.getContentResolver();
                mode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            } else {
                resolver = activity.getContentResolver();
                mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            }

            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    mode);

            updateBrightnessLabel();
        }
    });

      findViewById(R.id.topActivityImageViewBrightnessDown).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ensureWriteSettings(getApplicationContext()) == true) return;
            ContentResolver resolver;

            // Steps down by 25 above 150, by 15 from 71 to 150 and by 5 at or below 70, with a
            // floor of 2. For example, 160 gives 135, 100 gives 85 and 6 gives 2. The mode is then
            // forced to manual.
            int newBrightness, cur = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 1);

            if (cur > 70) {
                if (cur > 150) newBrightness = cur - 25;
                else newBrightness = cur - 15;
            } else {
                newBrightness = cur - 5;
                if (newBrightness < 2) newBrightness = 2;
            }

            resolver = activity.getContentResolver();
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, newBrightness);
            resolver = activity.getContentResolver();
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            updateBrightnessLabel();
        }
    });

      findViewById(R.id.topActivityImageViewBrightnessUp).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ensureWriteSettings(getApplicationContext()) == true) return;
            ContentResolver resolver;

            // Steps up by 25 above 150 and by 15 from 71 to 150; a result above 240 becomes 255.
            // At or below 70 it adds 5. For example, 220 gives 255, 100 gives 115 and 70 gives 75.
            // The mode is then forced to manual.
            int newBrightness, cur = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 1);

            if (cur > 70) {
                if (cur > 150) newBrightness = cur + 25;
                else newBrightness = cur + 15;

                if (newBrightness > 240) newBrightness = 255;
            } else newBrightness = cur + 5;

            resolver = activity.getContentResolver();
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, newBrightness);
            resolver = activity.getContentResolver();
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            updateBrightnessLabel();
        }
    });


    // Final rebuild: reloadTileOverlay clears every overlay, and setupMapState then adds the touch
    // overlay and restores the GPS state and markers.
    reloadTileOverlay();
    setupMapState();
  }

  /**
   * Restores interaction and state after the overlay stack was rebuilt. It adds the touch overlay,
   * applies the stored GPS choice, reads the target from "lat"/"lng", sets up the pick-mode
   * controls, restores the last known own position and draws the target.
   */
  private void setupMapState() {

      if (overlayMode == 1) {
      final ResourceProxyImpl resourceProxy = new ResourceProxyImpl(MapItemLocationAct.this.getLayoutInflater().getContext().getApplicationContext());

        Overlay touchOverlay = new Overlay(resourceProxy) {
          @Override
           protected void draw(final Canvas c, final MapView osmv, final boolean shadow) { }

          @Override
          public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY, final MapView mapView) {
            super.onScroll(e1, e2, distanceX, distanceY, mapView);
            // pause auto centering while the user moves the map
            autoCenterSuspendUntil = System.currentTimeMillis() + (10000);
            return false;
          }

          @Override
          public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
            super.onSingleTapConfirmed(e, mapView);

            applyUiVisibility();

              findViewById(R.id.topActivityLayoutBrightness).setVisibility(View.GONE);

              // Taps only hide the brightness panel and restore the UI flags unless marker editing
              // is on.
              if (markerActive == false) return false;
              // Converts the tap from screen pixels to map coordinates.
              GeoPoint projectionPosition = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());

            Location touchLocation = new Location("gps");
            touchLocation.setLatitude(projectionPosition.getLatitude());
            touchLocation.setLongitude(projectionPosition.getLongitude());
            targetLatitude = projectionPosition.getLatitude();
            targetLongitude = projectionPosition.getLongitude();

            // The tapped point is stored under the same key as GPS fixes, so it is what
            // setupMapState restores next time.
            DatabaseInitializer.setValue(activity, activity.getString(R.string.keyLastLatLon), projectionPosition.getLatitude() + "," + projectionPosition.getLongitude());
            // Because moved is false, the map may recentre on the own position, or on the tapped
            // point before the first fix, when tracking is on.
            updateMarkers(touchLocation, 0, false);

            return false;
          }
        };
        MapView mapView = (MapView) findViewById(R.id.topActivityMapviewMap);
        mapView.getOverlays().add(touchOverlay);
      }

      ((LinearLayout) findViewById(R.id.topActivityLinearLayoutBottom)).setVisibility(View.VISIBLE);

      // A stored keyGPS value overrides the "gpe" extra. Demo mode always switches tracking on.
      if (DatabaseInitializer.getValue(activity, activity.getString(R.string.keyGPS)) != null) {
        if (DatabaseInitializer.getValue(activity, activity.getString(R.string.keyGPS)).equals("1")) {
          gpsEnabled = true;
        } else {
          gpsEnabled = false;
        }
      }
      if (gpsEnabled == false && demoMode == false) {
          setLocationTracking(false);
      } else {
          ((ImageView) findViewById(R.id.imageViewMapMarkerTracking)).setImageResource(ThemeUtils.resolveResourceId(activity, R.attr.iconMapSync));
          setLocationTracking(true);
      }

      targetLatitude = -1;
      targetLongitude = -1;
      // The target is taken from the intent only when both "lat" and "lng" are present.
      if (activity.getIntent() != null && activity.getIntent().hasExtra("lat") == true && activity.getIntent().hasExtra("lng") == true) {
        targetLatitude = activity.getIntent().getDoubleExtra("lat", -1d);
        targetLongitude = activity.getIntent().getDoubleExtra("lng", -1d);
      }

      if (getIntent().hasExtra("ee") == true) {
        // Without a preset target, pick mode starts with editing on and the clear button hidden.
        // With a target, editing starts off and the clear button asks for confirmation before
        // saveCallback resets the slot.
        if (targetLatitude == -1d && targetLongitude == -1d) {
          markerActive = true;
          findViewById(R.id.topActivityLinearLayoutRecursiveyear).setBackgroundResource(R.drawable.bg_marker_active);
          ((ImageView) findViewById(R.id.imageViewSpecialMarker)).setImageResource(R.drawable.ico_marker_edit);
          findViewById(R.id.topActivityLinearLayoutAutdportrait).setVisibility(View.VISIBLE);
          findViewById(R.id.topActivityButtonClear).setVisibility(View.GONE);
        } else {
          markerActive = false;
            findViewById(R.id.topActivityLinearLayoutRecursiveyear).setBackgroundResource(R.drawable.bg_marker_inactive);
            ((ImageView) findViewById(R.id.imageViewSpecialMarker)).setImageResource(R.drawable.ico_marker_fixed);
          findViewById(R.id.topActivityButtonClear).setOnClickListener(new View.OnClickListener() {
                        @Override
            public void onClick(final View view) {
              ConfirmDialog.show(view, "?", "", saveCallback, false);
            }
          });
        }
      }

      //restore the last known position
      if (targetLatitude == -1d && targetLongitude == -1d) {
        String lastCoord = DatabaseInitializer.getValue(activity, activity.getString(R.string.keyLastLatLon));
        // Needs exactly one comma. For example, "48.1,11.5" gives 48.1 and 11.5, while a parse
        // failure leaves the -1 values in place.
        if (lastCoord != null && true == lastCoord.contains(",") && lastCoord.split(",").length == 2) {
          try {
            currentLatitude = Double.parseDouble(lastCoord.split(",")[0]);
            currentLongitude = Double.parseDouble(lastCoord.split(",")[1]);
          } catch (Exception ignored) {}
        }
      }
      if (demoMode == true) {
        currentLatitude = MapItemLocationAct.defaultPoint.getLatitude();
        currentLongitude = MapItemLocationAct.defaultPoint.getLongitude();
      }

      // The target is drawn with moved=false, so with tracking on the map may animate to the own
      // position.
      if (targetLatitude != -1d || targetLongitude != -1d) {
        Location targetLocation = new Location("gps");
        targetLocation.setLatitude(targetLatitude);
        targetLocation.setLongitude(targetLongitude);
        updateMarkers(targetLocation, 0f, false);
      }

      // Demo mode fixes the zoom and the centre and redraws after 500 ms.
      if (demoMode == true) {
        ((MapView) findViewById(R.id.topActivityMapviewMap)).getController().setZoom(13);
        ((MapView) findViewById(R.id.topActivityMapviewMap)).getController().setCenter(new GeoPoint(52.14703369140625, 13.652864456176758));
        handler.postDelayed(new Runnable() {
          public void run() {
            findViewById(R.id.topActivityMapviewMap).invalidate();
          }
        }, 500);
      }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The custom MenuDialog is shown instead of a system menu, except in pick mode. Returning
    // false keeps the system options menu from appearing.
    findViewById(R.id.topActivityLayoutBrightness).setVisibility(View.GONE);
    if (getIntent().hasExtra("ee") == true) {
      return false;
    } else {
      MenuDialog actionDialog = new MenuDialog();
      actionDialog.show(activity, menuCallback);
    }

    return false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unregisters the layout listener and stops GPS updates, so the system no longer holds
    // references to this activity.
    if (layoutListener != null) decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

    if (locationManager != null && locationListener != null) this.locationManager.removeUpdates(this.locationListener);
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
          // Back first closes an open brightness panel. Otherwise the activity finishes without
          // setting a result of its own.
          if (findViewById(R.id.topActivityLayoutBrightness).getVisibility() == View.VISIBLE) {
              findViewById(R.id.topActivityLayoutBrightness).setVisibility(View.GONE);
          return true;
        }
        MapItemLocationAct.this.finish();
        return true;
      default:
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only successful results are handled.
    if (resultCode != Activity.RESULT_OK) return;

    switch (requestCode) {

      case 9032: //message share
        // Sending needs the chosen action in "svi", a non-empty recipient list in "iss" and a
        // non-empty share text. The recipients are comma-separated.
        if (data != null && data.hasExtra("svi") && data.hasExtra("iss") && data.getStringExtra("iss") != null && data.getStringExtra("iss").isEmpty() == false && shareText.toString() != null && shareText.toString().isEmpty() == false) {

          String recipients = data.getStringExtra("iss");
          int mainResultAction = -1;
          if (data != null) mainResultAction = data.getIntExtra("svi", -1);
          switch (mainResultAction) {
                    case R.id.viewEmailAddressSharedVCF: //send email

                        Intent sendingMail = new Intent(Intent.ACTION_SEND);
                        sendingMail.putExtra(Intent.EXTRA_EMAIL, recipients.split(","));
                        sendingMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diWithoutQuestionmark));
                        sendingMail.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                        sendingMail.setType("message/rfc822");
                        // The email chooser opens only when some app can handle the message/rfc822
                        // intent.
                        if (sendingMail.resolveActivity(getPackageManager()) != null) {
                            startActivity(Intent.createChooser(sendingMail, getResources().getString(R.string.viewSendEMailIntent)));
                        }

              break;

                    case R.id.viewCompletePhoneNumberSharedVCF: //send sms

                      ContactActions.sendSms(activity, recipients, shareText.toString(), true);
              break;

                    default:
                break;
            }
        }
      default:
        break;
    }
  }

  @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // A result of 0 from the permission helper starts tracking, repeating the request that was
      // paused for the permission.
      switch (PermissionHelper.handleResult(this, handler, requestCode, permissions, grantResults)) {
            case 0:
                setLocationTracking(true);
                break;
            default:
              break;
      }
    }

  @Override
  protected void onPause() {
    // GPS updates stop while the screen is not shown; onResume starts them again.
    if (locationManager != null) locationManager.removeUpdates(locationListener);
    MapView mapView = findViewById(R.id.topActivityMapviewMap);
    if (mapView == null) return;

    SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Activity.MODE_PRIVATE).edit();
    spe.putFloat("lkmca", (float) mapView.getMapCenter().getLatitude());
    spe.putFloat("lkmco", (float) mapView.getMapCenter().getLongitude());
    spe.commit();
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets onCreate rebuild the share text if the activity is recreated while the contact picker
    // is open.
    if (shareText != null) outState.putString("shareText", shareText.toString());
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      // Registers again the updates that onPause removed, if tracking is on. Without permission
      // the SecurityException is swallowed.
      if (gpsEnabled && locationManager != null) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5, locationListener);
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Centres the map on the target when one is set. Otherwise it uses the centre stored in onPause,
   * or a fixed point when nothing was stored. In demo mode a fixed demo centre is applied after
   * 2200 ms instead.
   */
  @Override
  protected void onStart() {
    super.onStart();

    applyUiVisibility();

    GeoPoint mapCenter = null;
    if (targetLatitude == -1 && targetLongitude == -1) {
      SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Activity.MODE_PRIVATE);
      if (prefs.getFloat("lkmca", -1) == -1 && prefs.getFloat("lkmco", -1) == -1) {
        mapCenter = new GeoPoint(52.114044, 13.487142);
      } else mapCenter = new GeoPoint(prefs.getFloat("lkmca", -1), prefs.getFloat("lkmco", -1));
    } else {
      mapCenter = new GeoPoint(targetLatitude, targetLongitude);
    }
    final MapView mapView = findViewById(R.id.topActivityMapviewMap);
    if (mapView == null) return;
    if (this.demoMode == false) {
      mapView.getController().setCenter(mapCenter);
      mapView.invalidate();
    } else {
      handler.postDelayed(new Runnable() {
        public void run() {
          final MapView mapView = findViewById(R.id.topActivityMapviewMap);
          if (mapView == null) return;
          mapView.getController().setCenter(new GeoPoint(52.14703369140625, 13.652864456176758));
          mapView.invalidate();
        }
      }, 2200);
    }
  }

  /**
   * Hides the navigation bar and lays content out fullscreen in immersive mode. Theme mode 1 also
   * requests dark status-bar icons.
   */
  private void applyUiVisibility() {
      if (ThemeUtils.getThemeMode(activity) == 1) {
        decorView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
          | View.SYSTEM_UI_FLAG_IMMERSIVE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    } else {
        decorView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }
    decorView.invalidate();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    if (hasFocus) {
      // The system clears the hide-navigation flag after user interaction, so the flags are
      // reapplied whenever the window regains focus.
      applyUiVisibility();
    }
  }
}
