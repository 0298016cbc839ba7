/*
 * Stand-in for the retired Google Maps add-on (com.google.android.maps), which no registry serves:
 * a plain Activity with the two hooks its subclasses answer.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
