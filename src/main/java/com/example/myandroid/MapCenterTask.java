package com.example.myandroid;

/**
 * Applies the satellite layer, animates to the overlay's current location, restores the requested
 * zoom, and preloads the visible tiles.
 */
final class MapCenterTask implements Runnable {
	final CellTracker tracker;
	
	MapCenterTask(CellTracker tracker) {
		this.tracker = tracker;
	}
  		
	public final void run() {
    	 // setSatellite with true turns satellite photo layer on
    	 tracker.mapView.setSatellite(tracker.satelliteMode);
    	 // move the map to the current location
   		  tracker.mapController.animateTo(tracker.myLocationOverlay.getMyLocation());	
    		
   		 // restore the requested zoom level
   		  tracker.shownZoomLevel = tracker.mapView.getZoomLevel();
   		  // setZoom is called only when the map's zoom differs. Afterwards shownZoomLevel holds
   		  // the level in force.
   		  if (tracker.shownZoomLevel != tracker.zoomLevel) {
   		  	tracker.mapController.setZoom(tracker.zoomLevel);
   		  	if (CellTracker.debugLogging) CellTracker.logInfo("onFirstLocation: adjusting zoom " + tracker.shownZoomLevel + " -> " + tracker.zoomLevel);
   		  	tracker.shownZoomLevel = tracker.zoomLevel;
   		  }
   		  
    	  	// cache currently visible map tiles to speed up initial display
      	   tracker.mapView.preLoad();
}
}
