/*
 * Sends one POST for a single cell (mcc, mnc, lac, cellId) to tracker.mmapUrl and reads the reply
 * on the thread that runs it. writeMmapRequest writes the body, and readMmapResponse turns the
 * reply into tracker.mmapStatus. Each failure sets a negative code from -2 to -5 instead. Whatever
 * the outcome, the finally block closes the streams and posts an UploadResultNotifier to the
 * tracker's handler.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

final class ServerUploadTask implements Runnable {
	final CellTracker tracker;
	
    private final int mcc, mnc, lac, cellId;
 	private final boolean forceUpdate;
 	
    ServerUploadTask(CellTracker tracker, int mcc, int mnc, int lac, int cellId,	
           boolean forceUpdate) {
    		this.tracker = tracker;
    		this.mcc = mcc;
    		this.mnc = mnc;
   	 	this.lac = lac;
   	 	this.cellId = cellId;
   	 	this.forceUpdate = forceUpdate;
    }

    public final void run() {
    	HttpURLConnection conn = null;
    	InputStream is = null;
    	OutputStream os = null;
        try {
       	 	// open a connection to the URL
            conn = (HttpURLConnection) (new URL(tracker.mmapUrl)).openConnection();
            // ensure any failed connections return promptly
            conn.setConnectTimeout(5000);		// connection timeout in msec.
            // With a 5 s connect limit and an 8 s read limit, a stalled server ends the run with
            // status -2.
            conn.setReadTimeout(8000);
        	// select POST request method
           conn.setRequestMethod("POST");
        	// use both input and output for POST
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
     	   // The request must be fully written before getInputStream, which waits for the server's
     	   // reply.
     	   os = conn.getOutputStream();
     	   CellTracker.writeMmapRequest(tracker, os, mcc, mnc, lac, cellId, forceUpdate);	
     	   is = conn.getInputStream();
     	   tracker.mmapStatus = CellTracker.readMmapResponse(tracker, is);
     	  
        }  catch (SocketTimeoutException e)  {
        	 // The timeout, malformed URL and protocol exceptions are all subclasses of
        	 // IOException, so they must be caught before it. Each gets its own code, and any
        	 // other I/O failure gets -5.
        	 tracker.mmapStatus = -2;
        	 Log.e("CellTracker", "HTTP MMAP socket timeout exception " + e);
        }  catch (MalformedURLException e) {
        	 tracker.mmapStatus = -3;
        	 Log.e("CellTracker", "HTTP MMAP malformed URL exception " + e);
        }  catch (ProtocolException e) { 
        	 tracker.mmapStatus = -4;
        	 Log.e("CellTracker", "HTTP MMAP protocol exception " + e);
        }  catch (IOException e) { 
        	tracker.mmapStatus = -5;
        	 Log.e("CellTracker", "HTTP MMAP I/O exception " + e);
        } finally {
      	  // Closing has its own try, so an exception while closing cannot stop the result notifier
      	  // from being posted.
      	  try {
			// close the streams and the connection
     		 if (is != null) is.close();
     		 if (os != null) os.close();
     		if (conn != null) conn.disconnect();
      		  } catch (Exception e) {
           Log.e("CellTracker", "HTTP MMAP closing exception " + e);
      		  }
       // regardless of success or failure, update rows and adjust color in response to final status
        tracker.handler.post(new UploadResultNotifier(this, forceUpdate));
        }
    }
 }
