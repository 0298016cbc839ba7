package com.example.myandroid;

import android.location.GpsStatus;

final class NmeaSentenceListener implements GpsStatus.NmeaListener {
	final CellTracker tracker;
	
	NmeaSentenceListener(CellTracker tracker) {
		this.tracker = tracker;
	}
	
	 @Override
    public final void onNmeaReceived(long timestamp, String nmea) {

    		 String nmeaStr = "NMEA " + timestamp + " " + nmea;
    		 if (CellTracker.nmeaWriteEnabled && (tracker.gpsOut != null)) {	// log NMEA records only when requested
    	    	 // strip out any <CR> characters to avoid newlines when writing to GPS data log file
    			 nmeaStr = nmeaStr.replace('\r', ' '); 
    			 // No "\n" is appended here. The NMEA sentence's own CR LF ends the line once its
    			 // CR has become a space.
    			 CellTracker.recordGpsText(tracker, nmeaStr);
    		 }
    	 }   
}
