package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.maps.GeoPoint;

import java.util.Locale;

/**
 * Applies each accepted location update to the shared CellTracker state, then refreshes the views,
 * the overlay, the GPS log and the cell file.
 */
final class LocationUpdateListener implements LocationListener {
	final CellTracker tracker;
	
	LocationUpdateListener(CellTracker tracker) {
		this.tracker = tracker;
	}

    /*
    * This handler receives updates when the system has a new location.
    */
    public final void onLocationChanged(Location location) {
   	 boolean gotGPS;
    	Bundle extras;
    	int eLen;
    	String provider;
    	
    	// get Provider name from Location
        provider = location.getProvider();
        gotGPS = (provider.compareTo(LocationManager.GPS_PROVIDER) == 0);
        extras = location.getExtras();
        
        // All three are cleared first so that an update without extras, or without these keys,
        // leaves them null or false instead of holding an earlier provider's values.
        tracker.networkLocationType = tracker.networkLocationSource = null;
        tracker.wifiFix = false;
  	  if (extras == null) {
  		  if (CellTracker.debugLogging)	
  			 CellTracker.logDebug("EXTRA BUNDLE for Provider " + provider + " is NULL");
  		  } else { 	// process valid EXTRA BUNDLE
  			   eLen = extras.size();		 			// see if there are any contents
  		  	if (eLen > 0) {
  		  		if (CellTracker.testMode)
  		  			CellTracker.logInfo("EXTRA BUNDLE for " + provider + " " + extras + " size " + eLen + " keySet " + extras.keySet());;
  		  		tracker.travelState = extras.getString("travelState");
  		  		if (tracker.travelState != null)	// EXTRA has travelState
  		  			CellTracker.logInfo("travelState " + tracker.travelState);
  		  		// Bundle.getInt returns 0 when there is no "satellites" key, so a missing count
  		  		// reads as 0.
  		  		tracker.satCountUsed = extras.getInt("satellites");
  		  		if (CellTracker.testMode) CellTracker.logInfo("GPS number of satellites " + tracker.satCountUsed);;
  		  		tracker.networkLocationType = extras.getString("networkLocationType");
  		  		tracker.networkLocationSource = extras.getString("networkLocationSource");
  		  		// WiFi only when networkLocationType is exactly "wifi"; a null type counts as not
  		  		// WiFi.
  		  		tracker.wifiFix = (tracker.networkLocationType == null) ? false : (tracker.networkLocationType.compareTo("wifi") == 0);
  		  		if (CellTracker.testMode) 
  		  			CellTracker.logInfo("bWiFi " + tracker.wifiFix + " networkLocationType " + tracker.networkLocationType + " networkLocationSource " + tracker.networkLocationSource);
  		  	} // non-empty EXTRA bundle
  	} 
  	  // get the current time
  	  tracker.nowMillis = System.currentTimeMillis();
  	   
    	// If this is an update from Network but we recently had a GPS update,
  	  // ignore the Network update
    	if (!gotGPS && tracker.hasFix && (tracker.nowMillis < tracker.lastGpsMillis + 100000)) {
    			 if (CellTracker.debugLogging) 
    				 CellTracker.logInfo("Got fallback update soon after preferred update, ignoring");
    			 // This return leaves every tracker field as the last GPS update set it. The
    			 // 100000 ms (100 s) window is measured from that fix's own time, not from when it
    			 // arrived.
    			 return;
    		 }
    	 // Update Location Info from Location Object    	
    	//  save current location provider
    	tracker.locationProvider = provider;
    	// Network updates that get past the check above clear hasFix, which lets later network
    	// updates through at once.
    	tracker.hasFix = gotGPS;
    	// Every accepted update sets this, network ones too, and it uses the fix time rather than
    	// nowMillis.
    	tracker.lastGpsMillis = location.getTime();
     	tracker.phoneLat = location.getLatitude();		 // keep in WGS84
    	tracker.phoneLon = location.getLongitude();
    	
    	// signed geo coordinates in micro degrees
    	tracker.mapLatE6 = (int) Math.round(tracker.phoneLat * 1E6);
    	// For example, 37.4219999 * 1E6 = 37421999.9, which rounds to 37422000. Plus or minus 180
    	// degrees fits easily in an int.
    	tracker.mapLonE6 = (int) Math.round(tracker.phoneLon * 1E6);
    	// only change Map center when we have a new GPS fix
    	if (tracker.hasFix || (tracker.mapCenter == null))	// we have a fix			
    		tracker.mapCenter = new GeoPoint(tracker.mapLatE6, tracker.mapLonE6);
    	
    	// The coordinates are rebuilt from the rounded micro degrees so that logged, compared and
    	// map positions agree. For example, 37422000 gives 37.422.
    	tracker.phoneLat = tracker.mapLatE6 / 1E6;
    	tracker.phoneLon = tracker.mapLonE6 / 1E6;
    	
    	tracker.phoneAltitude = location.getAltitude();
    	// accuracy receives the radius in metres and azimuth receives the heading.
    	tracker.accuracy = location.getAccuracy();
    	tracker.velocity = location.getSpeed();
    	tracker.azimuth = location.getBearing();
    	// For example, 1.23456 m/s becomes 1.235, and a heading of 123.46 becomes 123.5.
    	tracker.velocity = (float) (Math.round(tracker.velocity * 1000.0F) / 1000.0);		// round to 1 mm/sec
    	tracker.azimuth = (float) (Math.round(tracker.azimuth * 10.0F) / 10.0);
    	 // write GPS coordinates to log file
        if (tracker.hasFix) {
      	  	 if (CellTracker.gpsWriteEnabled && (tracker.gpsOut != null)) {
      	  		 // GPS Lat,Lon
      	   	  String gpsLine = "GPS LL " + tracker.lastGpsMillis + " " + tracker.phoneLat + " " + tracker.phoneLon + " " + tracker.phoneAltitude + " " + tracker.accuracy + " " + tracker.velocity + " " + tracker.azimuth;
      	   	  CellTracker.recordGpsText(tracker, gpsLine + "\n");
      	     		}
        		
        	// A zero in either stored coordinate means there is no prior fix. onProviderDisabled
        	// zeroes both.
        	if ((tracker.prevLat != 0.0) && (tracker.prevLon != 0.0)) {	
        	   			// compare with prior coordinates
        		tracker.distanceR = tracker.distanceMeters(tracker.prevLat, tracker.prevLon, tracker.phoneLat, tracker.phoneLon);
        		// A move smaller than the accuracy radius counts as the same spot. Up to 8 such
        		// repeats are dropped, but only when the previous update was also GPS and no base
        		// location is known yet.
        		if (tracker.distanceR < tracker.accuracy)
        			if (tracker.duplicateFixCount++ < 8)
        				if (tracker.lastFixGps && !tracker.hasBase) return;		// ignore duplicate coordinates - accuracy still improving
        	}
        	// Fresh coordinates 
        	tracker.prevLat = tracker.phoneLat;
       		tracker.prevLon = tracker.phoneLon;
       		// Storing coordinates restarts the count, so the limit of 8 applies to consecutive
       		// near-duplicates.
       		tracker.duplicateFixCount =  0;
        } else {
           	  if (CellTracker.debugLogging) {
           	  	String locatorType = (tracker.networkLocationType == null) ? "NETWORK" : tracker.networkLocationType.toUpperCase(Locale.US);
           	  	// dT is the fix time minus the system time, so it is negative when the fix is
           	  	// older.
           	  	CellTracker.logInfo(locatorType + " " + tracker.phoneLat + " " + tracker.phoneLon + " R " + tracker.accuracy + " dT " + (tracker.lastGpsMillis - tracker.nowMillis));
           	  }
           }
    		// The duplicate check above reads this on the next update to see whether the previous
    		// one was GPS.
    		tracker.lastFixGps = tracker.hasFix;
           // log timer information
           if (CellTracker.testMode) 
        	   CellTracker.logInfo("mTime " + tracker.nowMillis + " gTime " + tracker.lastGpsMillis + " for " + provider + " (" + (tracker.lastGpsMillis - tracker.nowMillis) + ")");
           
           // update all data rows
           CellTracker.updateLocationView(tracker);
          
           // Update Position Data View 
           CellTracker.updateSatelliteView(tracker, true);
          
           // update overlay
           tracker.updateOverlay(false);
  		// Integer.MAX_VALUE means no base latitude yet; a zero phone position means the provider was disabled.
  		// Once hasBase is set, the base location is never computed again.
  		if (!tracker.hasBase && (tracker.bsLatRaw != Integer.MAX_VALUE) &&  (tracker.phoneLat != 0.0) &&  (tracker.phoneLon != 0.0)) {
 			// try to compute base station location
   	  		Pair<Integer, Integer> baseLocation = CellTracker.correctBaseStationPosition(tracker, tracker.bsLatRaw, tracker.phoneLat, tracker.phoneLon);
 			tracker.bsLat = baseLocation.first;
 			tracker.bsLon = baseLocation.second;
  			CellTracker.logDebug(" bsLat " + tracker.bsLat + " bs Lon " + tracker.bsLon);
  			
   			// scale the base station coordinates to micro degrees
 			tracker.bsLat *= 625;
 			// Multiplying before dividing keeps integer precision. For example, 9 becomes 5625 and
 			// then 625. Inputs above about 3436000 overflow int at the multiply.
 			tracker.bsLat /= 9;
 			tracker.bsLon *= 625;
 			tracker.bsLon /= 9;
  			
 			tracker.baseLat =  tracker.bsLat / 1E6;
 			tracker.baseLon =  tracker.bsLon / 1E6;
 		
 			tracker.hasBase = true;
 		}
  		
  		// refresh the position row if the base station position is available
  		if (tracker.hasBase) 
  			CellTracker.postPositionView(tracker, 2);
  		
  		// Write all data to cell file
           // but only if writing is enabled and the file is opened
           if (CellTracker.cellWriteEnabled && (tracker.cellOut != null)) {
           	  // The code is chosen from the state after this update, so a network update always
           	  // gets 5 or 6.
           	  int code = tracker.hasFix ? 4 : tracker.wifiFix ? 5 : 6;			// 4 for GPS, 5 for WiFi, 6 for other network locations
           	  CellTracker.recordCellRow(tracker, code);
           }

          if (tracker.centering) tracker.centerOnTarget();	// force recenter on location if auto-center mode
       }
    
    public final void onStatusChanged(String provider, int status, Bundle extras) {
   	
   	 if (CellTracker.debugLogging) {
   		 CellTracker.logInfo(provider + " status: " + CellTracker.providerStatusName(status) + " " + status);
        } 
   } 

   public final 	void onProviderEnabled(String provider) {
   	if (CellTracker.debugLogging) 
   		 CellTracker.logInfo(provider + " enabled");
    }

   /*
    * Called when the provider is disabled. If requestLocationUpdates
    * is called on an already disabled provider, this method is called
    * immediately.
    */
    public final void onProviderDisabled(String provider) {
   	if (CellTracker.debugLogging) {
   		 CellTracker.logInfo(provider + " disabled");
        }
   	// clear location coordinates while the provider is off
   	tracker.locationProvider = "none";
   	// Zeroed coordinates make the base computation guard skip and mark the next fix as fresh.
   	tracker.phoneLat = 0.0;
   	tracker.phoneLon = 0.0;
   	tracker.phoneAltitude = 0.0;
   	tracker.prevLat = 0.0;
   	tracker.prevLon = 0.0;
   	tracker.accuracy = 0.0f;
   	tracker.velocity = 0.0f;
   	tracker.azimuth = 0.0f; 
   	// With lastGpsMillis at 0, the next network update falls outside the 100 s window and is
   	// accepted.
   	tracker.lastGpsMillis = 0;
   	// but retain base location data
   	CellTracker.resetPositionSpinner(tracker);	       
    }
    
}
