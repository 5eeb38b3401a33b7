/*
 * Static helpers that fill an osmdroid MapView with reservation markers and format distances and
 * coordinates for display. Each marker method adds a tile overlay configured from the preferences.
 * It then adds one OverlayItem per record that has a position, while filling the caller's idMap
 * from marker index to record id so that a tap can open that record's details. Both track the
 * points' bounding box in E6 units and, when fitToRides is set, post to the handler either a pan
 * to a single marker or a zoom to the box padded on each side. showReservationMarkers uses all
 * ride records and marks the preferred one in red; showDayMarkers uses the scheduled reservations
 * of one day.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ReservationRecord;
import app.reservations.cache.ThemeUtils;
import app.reservations.cache.ReservationDataLoader;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

import maps.CustomerTileOverlay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Helper class that applies reservation data to the map: drawing markers,
 * formatting distances and coordinates.
 */
public abstract class ReservationMapHelper {

    // -------------------------------------------------------------------------
    //  Marker rendering
    // -------------------------------------------------------------------------

	public static void showReservationMarkers(
			final Activity activity,
			final DatabaseHelper db,
			final Handler handler,
			final MapView mapView,
			DefaultResourceProxyImpl resourceProxy,
			HashMap<Integer, Long> idMap,
			final float density,
			final boolean fitToRides) {

    	long startTime = System.currentTimeMillis();
    	// The highlighted reservation is read from the shared preferences
	    ArrayList<OverlayItem> markers = new ArrayList<>();
		markers.clear();
        // The highlighted record id is stored in the package-named preferences; -1 when none is
        // set, which matches no record id.
        SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    	long highlighted = sp.getLong(activity.getString(R.string.pref_highlighted_reservation), -1);
        CustomerTileOverlay ovl = new CustomerTileOverlay(mapView.getTileProvider(), activity);
        ovl.configure(1, sp.getInt(activity.getString(R.string.pref_max_zoom), 1), mapView.getZoomLevel());
        // The tile overlay goes in before the marker overlay, and osmdroid draws overlays in list
        // order, so markers are drawn above the tiles.
        mapView.getOverlays().add(ovl);
        
        // The caller's map is refilled from index 0, so old entries must go or they would point
        // new marker indices at old records.
        idMap.clear();
	    ArrayList<ReservationRecord> records = ReservationDataLoader.queryAllRideRecords(activity, db);
        // Each extreme starts at the opposite integer limit so that the first marker sets all four
        // bounds.
        int minLat = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE;
        int maxLon = Integer.MIN_VALUE;
        int i=0;
        int markerCount = 0;
        while (i<records.size()) {
            double lat = records.get(i).getValues().getAsDouble(activity.getString(R.string.data_column_ride_source_latitude));
            double lon = records.get(i).getValues().getAsDouble(activity.getString(R.string.data_column_ride_source_longitude));
            // Both coordinates equal to -1 mean "no position"; a record is skipped only then, so
            // one -1 coordinate alone still gets a marker.
            if (lat!=-1 || lon!=-1) {
            	int markerRes = R.drawable.ic_marker_time;
            	if (highlighted == records.get(i).getId())
                	markerRes = R.drawable.ic_marker_time_red;
            	GeoPoint sourcePoint = new GeoPoint(lat, lon);
                // Density 1.0 uses the base height dimension, 2.0 the xhdpi one and any other
                // density the hdpi one; for a height of 50 px the width is (int)(50*0.7) = 35.
                int w, h;
                // Width is 70% of the marker height
                if (density == 1.0f) {
                	w = (int)(((double)activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height))*0.7d);
                	h = activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height);
                }
                else if (density == 2.0f) {
                	w = (int)(((double)activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height_xhdpi))*0.7d);
                	h = activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height_xhdpi);
                }
                else {
                	w = (int)(((double)activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height_hdpi))*0.7d);
                	h = activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height_hdpi);
                }
                // The marker bitmap is loaded and scaled again for each record that gets a marker.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(ThemeUtils.loadBitmap(activity, markerRes), w, h, true);
                BitmapDrawable markerIcon = new BitmapDrawable(activity.getResources(), resizedBitmap);
				// A marker's position in the list is its key in idMap, so both advance together
				// through markerCount. Records without a position leave no gap.
				markers.add(markerCount, new OverlayItem("a", "n", sourcePoint));
				markers.get(markerCount).setMarker(markerIcon);
				idMap.put(markerCount, records.get(i).getId());
                markerCount++;
                // Bounds are kept in E6 units, degrees times one million as integers, e.g. 45.5°
                // becomes 45500000.
                if (sourcePoint.getLatitudeE6()<minLat) minLat = sourcePoint.getLatitudeE6();
                if (sourcePoint.getLatitudeE6()>maxLat) maxLat = sourcePoint.getLatitudeE6();
                if (sourcePoint.getLongitudeE6()<minLon) minLon = sourcePoint.getLongitudeE6();
                if (sourcePoint.getLongitudeE6()>maxLon) maxLon = sourcePoint.getLongitudeE6();
            }
            i++;
        }

    	// We add the markers with their tap listener
        ItemizedIconOverlay<OverlayItem> overlay =
        	new ItemizedIconOverlay<OverlayItem>(
        		markers,
        		new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        			@Override
        			public boolean onItemLongPress(int i, OverlayItem item) {
        				// Long presses are consumed with no action.
        				return true;
        			}
        			@Override
        			public boolean onItemSingleTapUp(int i, OverlayItem item) {
        		    	// Any marker tap first hides the zoom popup, even if the index check below
        		    	// then drops the tap.
        		    	activity.findViewById(R.id.popup_zoom_layout).setVisibility(View.GONE);
        				if (idMap == null) return true;
        				// Indices past the map's size are ignored; since markers and idMap grow
        				// together the index normally maps to a record.
        				if (i>=idMap.size()) return true;
        				ReservationDataLoader.showRideDetails(idMap.get(i), activity, db);
        				return true;
        			}
        		}, resourceProxy);
		mapView.getOverlays().add(overlay);
        
        // Now we center the map to show all the markers
		if (idMap.size()<=0) return;
		if (fitToRides) {
			Runnable fitView = null;
			// With one marker the min and max bounds coincide, so the map pans to that point
			// instead of zooming to an empty box.
			if (idMap.size()==1) {
				final int fMaxLat = maxLat, fMaxLon = maxLon;
				fitView = new Runnable() {
					@Override
					public void run() {
						GeoPoint center = new GeoPoint(fMaxLat, fMaxLon);
						mapView.getController().animateTo(center);
					}
				};
			}
			else {
				int vOff, hOff;
				// The box is widened by an eighth of its span on each side, e.g. a latitude span
				// of 800000 E6 (0.8°) gives vOff 100000, so 0.1° is added above and below.
				vOff = (int)((maxLat-minLat) / 8.0f);
				hOff = (int)((maxLon-minLon) / 8.0f);
				final int fMaxLat = maxLat + vOff;
				final int fMaxLon = maxLon + hOff;
				final int fMinLat = minLat - vOff;
				final int fMinLon = minLon - hOff;
				fitView = new Runnable() {
					@Override
					public void run() {
						BoundingBoxE6 box = new BoundingBoxE6(fMaxLat, fMaxLon, fMinLat, fMinLon);
						mapView.zoomToBoundingBox(box, false);
					}
				};
			}
			// Posted rather than run inline, so the pan or zoom happens after this method returns,
			// on the handler's looper.
			handler.post(fitView);
		}
    }
    
	/**
	 * Shows only records of the day given by dayTimestamp whose status is "scheduled", with a
	 * plain icon for each; taps open the reservation details via ReservationDb rather than ride
	 * details.
	 */
	public static void showDayMarkers(
			final Activity activity,
			final DatabaseHelper db,
			final Handler handler,
			final MapView mapView,
			DefaultResourceProxyImpl resourceProxy,
			HashMap<Integer, Long> idMap,
			long dayTimestamp,
			final float density,
			boolean fitToRides) {

    	long now = System.currentTimeMillis();
        Calendar calNow = Calendar.getInstance();
        calNow.getTimeInMillis();
		int year = calNow.get(Calendar.YEAR);
		int month = calNow.get(Calendar.MONTH);
		int day = calNow.get(Calendar.DAY_OF_MONTH);
		int hour = calNow.get(Calendar.HOUR_OF_DAY);
		int min = calNow.get(Calendar.MINUTE);
        calNow.set(Calendar.SECOND, 1);
        calNow.set(Calendar.MINUTE, 0);
        calNow.set(Calendar.HOUR_OF_DAY, 0);
        long startDayTimeMillis = calNow.getTimeInMillis();
        calNow.set(Calendar.SECOND, 1);
        calNow.set(Calendar.MINUTE, 59);
        calNow.set(Calendar.HOUR_OF_DAY, 23);
        long endPreviousDayTimeMillis = calNow.getTimeInMillis();
        calNow.set(Calendar.SECOND, 1);
        calNow.set(Calendar.MINUTE, 0);

        // The target day is taken from dayTimestamp in the default time zone; these three fields
        // pick the records to load and later filter each record's own date.
        calNow.setTimeInMillis(dayTimestamp);
		year = calNow.get(Calendar.YEAR);
		month = calNow.get(Calendar.MONTH);
		day = calNow.get(Calendar.DAY_OF_MONTH);
	    // The banner refresh is posted to the handler rather than run inline.
	    handler.post(new Runnable() {
			@Override
			public void run() {
				ReservationDb.refreshBanner(activity);
			}
	    });
	    
        
        ArrayList<OverlayItem> markers = new ArrayList<>();
		markers.clear();
        CustomerTileOverlay ovl = new CustomerTileOverlay(mapView.getTileProvider(), activity);
        SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        ovl.configure(1, sp.getInt(activity.getString(R.string.pref_max_zoom), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(ovl);
        
        idMap.clear();
	    ArrayList<ReservationRecord> records = ReservationDb.listForDay(year, month, day, activity, db);
        
        int minLat = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE;
        int maxLon = Integer.MIN_VALUE;
        int i=0;
        int markerCount = 0;
        while (i<records.size()) {
        	// The status is read for every record, and only records equal to the scheduled status
        	// value go on to a position lookup.
        	int status = records.get(i).getValues().getAsInteger(activity.getString(R.string.data_column_rez_status));
        	
            if (status==activity.getResources().getInteger(R.integer.status_enum_scheduled)) {

            	double lat = records.get(i).getValues().getAsDouble(activity.getString(R.string.data_column_rez_latitude));
                double lon = records.get(i).getValues().getAsDouble(activity.getString(R.string.data_column_rez_longitude));
                
                // Without own coordinates, take them from the reservation's rides.
                if (lat==-1 && lon==-1) {
                	// The rides are tried in list order and the first one with a position wins;
                	// rides with no values are skipped, so if none has a position lat and lon end
                	// up -1 and the record gets no marker.
                	ArrayList<Long> rideIdsList = ReservationDb.parseIdList(
                		records.get(i).getValues().getAsString(activity.getString(R.string.data_column_rez_rides_ids)));
                	Iterator<Long> itIdsList = rideIdsList.iterator();
                	while (itIdsList.hasNext()) {
                		long rideId = itIdsList.next();
                		ContentValues rideValues = ReservationDataLoader.queryRideValues(rideId, activity, db);
                		if (rideValues==null || rideValues.size()==0) continue;
                		lat = rideValues.getAsDouble(activity.getString(R.string.data_column_ride_source_latitude));
                        lon = rideValues.getAsDouble(activity.getString(R.string.data_column_ride_source_longitude));
                		if (lat!=-1 || lon!=-1) break;
                	}
                }
                
        		if (lat!=-1 || lon!=-1) {
        			long id = records.get(i).getId();
        			
                    // The record's stored date and time are set on calNow, and the record is drawn
                    // only if that date falls on the target day; Calendar is lenient, so an
                    // out-of-range stored day rolls into another date and fails this test.
                    calNow.set(Calendar.YEAR, records.get(i).getValues().getAsInteger(activity.getString(R.string.data_column_rez_year)));
                    calNow.set(Calendar.MONTH, records.get(i).getValues().getAsInteger(activity.getString(R.string.data_column_rez_month)));
                    calNow.set(Calendar.DAY_OF_MONTH, records.get(i).getValues().getAsInteger(activity.getString(R.string.data_column_rez_day_of_month)));
                    calNow.set(Calendar.HOUR_OF_DAY, records.get(i).getValues().getAsInteger(activity.getString(R.string.data_column_rez_hour)));
                    calNow.set(Calendar.MINUTE, records.get(i).getValues().getAsInteger(activity.getString(R.string.data_column_rez_minutes)));
                    if (year ==calNow.get(Calendar.YEAR) && month ==calNow.get(Calendar.MONTH) && day ==calNow.get(Calendar.DAY_OF_MONTH)) {
                	GeoPoint sourcePoint = new GeoPoint(lat, lon);
                    int w, h;
                    // Width is 70% of the marker height
                    if (density == 1.0f) {
                    	w = (int)(((double)activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height))*0.7d);
                    	h = activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height);
                    }
                    else if (density == 2.0f) {
                    	w = (int)(((double)activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height_xhdpi))*0.7d);
                    	h = activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height_xhdpi);
                    }
                    else {
                    	w = (int)(((double)activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height_hdpi))*0.7d);
                    	h = activity.getResources().getDimensionPixelSize(R.dimen.icon_marker_height_hdpi);
                    }
                    // Every day marker uses the plain icon; no highlight is read here.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(ThemeUtils.loadBitmap(activity, R.drawable.ic_marker_time), w, h, true);
                    BitmapDrawable markerIcon = new BitmapDrawable(activity.getResources(), resizedBitmap);
					markers.add(markerCount, new OverlayItem("a", "n", sourcePoint));
					markers.get(markerCount).setMarker(markerIcon);
					idMap.put(markerCount, id);
                    markerCount++;
                    if (sourcePoint.getLatitudeE6()<minLat) minLat = sourcePoint.getLatitudeE6();
                    if (sourcePoint.getLatitudeE6()>maxLat) maxLat = sourcePoint.getLatitudeE6();
                    if (sourcePoint.getLongitudeE6()<minLon) minLon = sourcePoint.getLongitudeE6();
                    if (sourcePoint.getLongitudeE6()>maxLon) maxLon = sourcePoint.getLongitudeE6();
                    }
        		}
            
            }
            i++;
        }
    	// We add the markers with their tap listener
        final int fMaxLat = maxLat;
        final int fMaxLon = maxLon;
        ItemizedIconOverlay<OverlayItem> overlay =
        	new ItemizedIconOverlay<OverlayItem>(
        		markers,
        		new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        			@Override
        			public boolean onItemLongPress(int i, OverlayItem item) {
        				return true;
        			}
        			@Override
        			public boolean onItemSingleTapUp(int i, OverlayItem item) {
			    	activity.findViewById(R.id.popup_zoom_layout).setVisibility(View.GONE);
        				if (idMap == null) return true;
        				if (i>=idMap.size()) return true;
  						ReservationDb.showDetails(idMap.get(i), activity, db, false);
        				return true;
        			}
        		}, resourceProxy);
		mapView.getOverlays().add(overlay);
        
        // Now we center the map to show all the markers
		if (idMap.size()<=0) return;
		if (fitToRides) {
			// Same fitting as in showReservationMarkers: pan for one marker, otherwise zoom to the
			// box padded by an eighth of its span.
			if (idMap.size()==1)
				handler.post(new Runnable() {
					@Override
					public void run() {
						GeoPoint center = new GeoPoint(fMaxLat, fMaxLon);
						mapView.getController().animateTo(center);
					}
				});
			else {
				int vOff, hOff;
				vOff = (int)((maxLat-minLat) / 8.0f);
				hOff = (int)((maxLon-minLon) / 8.0f);
				final int paddedMaxLat = maxLat + vOff;
				final int paddedMaxLon = maxLon + hOff;
				final int paddedMinLat = minLat - vOff;
				final int paddedMinLon = minLon - hOff;
				handler.post(new Runnable() {
					@Override
					public void run() {
						BoundingBoxE6 box = new BoundingBoxE6(paddedMaxLat, paddedMaxLon, paddedMinLat, paddedMinLon);
						mapView.zoomToBoundingBox(box, false);
					}
				});
			}
		}
    }
	
	// Returns value and unit, e.g. {"900", "m"}, {"2.2", "km"}, {"800", "yd"}, {"1.5", "mi"}
	public static String[] formatDistance(double meters, int unitSystem) {
		
		// Metric: under 1000 m the value is truncated down to a multiple of 10 (987.6 → 980 "m");
		// from 1000 m it is km with one decimal when fractional (2300 → "2.3", 3000 → "3").
		// Imperial: under 1610 m it is yards cut to 10s (800 m → 874.9 → "870" yd); above that
		// miles at 1609 m each (2413.5 → "1.5"). String.format uses the default locale, so the
		// decimal mark may be a comma.
		String distValue,
		unitText;
		
		// 0: metric units, otherwise imperial units
		if (unitSystem == 0) {
			
			if (meters<1000d) {
				int asInt = (int)meters;
				asInt = ((int)(asInt/10))*10;
				distValue = String.format("%d", asInt);
				unitText = "m";
			}
			else {
				meters /= 1000d;
				if (meters % 1 > 0) distValue = String.format("%.1f", meters);
				else distValue = String.format("%d", (int)meters);
				unitText = "km";
			}
		}
		else {
			if (meters<1610d) {
				meters /= 0.9144d;
				int asInt = (int)meters;
				asInt = ((int)(asInt/10))*10;
				distValue = String.format("%d", asInt);
				unitText = "yd";
			}
			else {
				meters /= 1609d;
				if (meters % 1 > 0) distValue = String.format("%.1f", meters);
				else distValue = String.format("%d", (int)meters);
				unitText = "mi";
			}
		}
		
		return new String[] {distValue, unitText};
		
	}
	
	static int distanceMeters(Activity activity, Location startPosition, Location endPosition) {
		// distanceTo gives metres as a float; the cast truncates the fraction, e.g. 152.9 becomes
		// 152.
		return (int)startPosition.distanceTo(endPosition);
    }

	public static String formatCoordinates(double lat, double lon) {
		// The -1/-1 "no position" pair yields an empty string; otherwise five decimals each, e.g.
		// 45.1234567, 9.1 → "GPS: 45.12346  9.10000".
		if (lat == -1 && lon == -1) return "";
	    return  "GPS: "+
	    		String.format("%.5f",(double)lat) + "  " +
				   String.format("%.5f",(double)lon);
	}

}
