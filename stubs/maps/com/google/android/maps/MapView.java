/*
 * Stand-in for the retired Google Maps add-on: a plain View that keeps a centre, a zoom level and
 * overlays, and draws no tiles. Its solid colour tells satellite mode (dark green) from map mode
 * (light beige).
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean satellite;
	GeoPoint center = new GeoPoint(0, 0);
	int zoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSatellite(false);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		setBackgroundColor(on ? 0xFF2E5D34 : 0xFFF1EAD6);
	}

	public void preLoad() {
	}
}
