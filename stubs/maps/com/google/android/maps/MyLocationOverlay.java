/*
 * Stand-in for the retired Google Maps add-on: follows the LocationManager's GPS fixes while
 * enabled, and runs the tasks queued by runOnFirstFix on the first one.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager locationManager;
	private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
	private GeoPoint myLocation;

	/**
	 * This stub ignores the mapView argument, whereas the library overlay uses its map to draw the
	 * location.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public boolean runOnFirstFix(Runnable task) {
		if (myLocation != null) {
			task.run();
			return true;
		}
		firstFixTasks.add(task);
		return false;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
				(int) Math.round(location.getLongitude() * 1E6));
		for (Runnable task : firstFixTasks) {
			task.run();
		}
		firstFixTasks.clear();
	}
}
