/*
 * Listens for GPS engine status events and keeps the satellite counts and time to first fix on the
 * shared tracker up to date. When GPS writing is enabled and the tracker's gpsOut stream is open,
 * it also writes one text line per event to that log, plus one line for each satellite. Start and
 * stop events both clear the counters and set timeToFirstFix back to -1, so each GPS session
 * begins from zero. The satellite view is redrawn only when the visible or used count changes.
 */
package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

final class GpsStatusListener implements GpsStatus.Listener {
	final CellTracker tracker;
	
	GpsStatusListener(CellTracker tracker) {
		this.tracker = tracker;
	}
	
	public final void onGpsStatusChanged(int event) {
		// at a minimum update satellite counters for data view pages
		
		GpsStatus gpsStatus = tracker.locationManager.getGpsStatus(null);
	    // The status is fetched for every event, but only satellite-status and first-fix events
	    // read it.
	    switch (event) {
       case GpsStatus.GPS_EVENT_STARTED:
      	 tracker.satCountVisible = tracker.satCountUsed = 0;
      	 CellTracker.resetGpsEventCount(tracker);
      	 CellTracker.resetNmeaCount(tracker);
      	 // A value of -1 means no first fix yet; the first-fix event replaces it.
      	 tracker.timeToFirstFix = -1;
      	 CellTracker.logInfo("GPS Status Listener STARTED");
     	  if (CellTracker.gpsWriteEnabled && (tracker.gpsOut != null))
     		  CellTracker.recordGpsText(tracker, "GPS Status Listener STARTED" + "\n");
           break;
       
       case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
      	 int eph = 0, alm = 0, fix = 0, sv = 0, SNR, PRN, used;
      	 boolean inuse, hasalm, hasephem;
      	 float azS, eleS;
      	 // The first pass only counts, so the header line can give the totals before the second
      	 // pass writes a line for each satellite.
      	 for (GpsSatellite gpsSat : gpsStatus.getSatellites()) {
      		 inuse = gpsSat.usedInFix();		// satellite used in current fix
      		 hasalm = gpsSat.hasAlmanac();
      		 hasephem = gpsSat.hasEphemeris();
      		 fix = inuse ? (fix + 1) : fix;
      		 alm = hasalm ? (alm + 1) : alm;
      		 eph = hasephem ? (eph + 1) : eph;
      		 sv++;			// counter for number of satellites in view
      	 } 
      	 tracker.satCountVisible = sv;
      	 tracker.satCountUsed = used = fix;
      	 String satList = "GPS SL List of " + tracker.satCountVisible +
      			" satellites (" + used + " used in fix):";
      	 if (CellTracker.gpsWriteEnabled && (tracker.gpsOut != null))
      		CellTracker.recordGpsText(tracker, satList + "\n");
    	 
      	 // write details of each satellite
    		  for (GpsSatellite gpsSat : gpsStatus.getSatellites()) {
        			 PRN = gpsSat.getPrn();
          		 SNR = (int) gpsSat.getSnr();
          		 azS = gpsSat.getAzimuth();
          		 eleS = gpsSat.getElevation();
          		 inuse = gpsSat.usedInFix();		// satellite used in current fix
          		 hasalm = gpsSat.hasAlmanac();
          		 hasephem = gpsSat.hasEphemeris();
          		 float fracSNR = gpsSat.getSnr();
          		 // A PRN below 10 gets a leading space so the columns line up, for example PRN 7
          		 // gives "GPS PRN  7".
          		 satList = "GPS PRN " + ((PRN < 10) ? " " : "") + PRN;
          		 satList += " A=" + CellTracker.yesNo(hasalm) + " E=" + CellTracker.yesNo(hasephem) 
          		 	+ " U=" + CellTracker.yesNo(inuse);
               // If isWhole accepts the SNR, the truncated int is printed (32.0 gives "32");
               // otherwise the full float is printed.
               if (CellTracker.isWhole(fracSNR))
            	   satList += " SNR " + ((fracSNR < 10) ? " " : "") + SNR;
               else
            	   satList += " SNR " + fracSNR;
               
               // Azimuth gets up to two padding spaces: 5.0 gets two, 45.0 gets one and 180.0 gets
               // none.
               satList += " azi " + ((azS < 10) ? " " : "") + ((azS < 100) ? " " : "") + azS;
               satList += " ele " + ((eleS < 10) ? " " : "") + eleS;
        	    if (CellTracker.gpsWriteEnabled && (tracker.gpsOut != null))
        	    	CellTracker.recordGpsText(tracker, satList + "\n");
    	    } // loop for all satellites counted above
          if (alm > 0) if (CellTracker.debugLogging) Log.e("GPS SL ", alm + " have almanacs!");
          if (eph > 0) if (CellTracker.debugLogging) Log.e("GPS SL ", eph + " have ephemeris!");
          
          // Update position view with number of satellites ONLY when they change
          if ((tracker.satCountVisible != tracker.shownSatVisible) || (tracker.satCountUsed != tracker.shownSatUsed)) {
        	  // The shown counts are updated only after the redraw, so later events with the same
        	  // counts skip it.
        	  CellTracker.updateSatelliteView(tracker, false);
        	  tracker.shownSatVisible = tracker.satCountVisible;
        	  tracker.shownSatUsed = tracker.satCountUsed;
          }  
          
           break;

       case GpsStatus.GPS_EVENT_FIRST_FIX:
      	 tracker.timeToFirstFix = gpsStatus.getTimeToFirstFix();
      	  // The time arrives in milliseconds, so 2500 is logged as 2.5 sec.
      	  String satData = "GPS SL TimetoFirstFix " + (tracker.timeToFirstFix / 1000.0) + " sec";
      	  CellTracker.logInfo(satData);
      	  if (CellTracker.gpsWriteEnabled && (tracker.gpsOut != null))
      		  CellTracker.recordGpsText(tracker, satData + "\n");
  			
   		  break;

       case GpsStatus.GPS_EVENT_STOPPED:
      	 tracker.satCountVisible = tracker.satCountUsed = 0;
      	 CellTracker.resetGpsEventCount(tracker);
      	 CellTracker.resetNmeaCount(tracker);
      	 tracker.timeToFirstFix = -1;
      	 if (CellTracker.gpsWriteEnabled && (tracker.gpsOut != null)) 
      		  CellTracker.recordGpsText(tracker, "GPS SL STOPPED" + "\n");
         CellTracker.logInfo("GPS SL STOPPED");
            break;
     }
	}
}
