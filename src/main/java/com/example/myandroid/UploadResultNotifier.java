package com.example.myandroid;

/**
 * Runs postMmapResult on the handler's thread. It reads mmapStatus when it runs, not when it was
 * posted.
 */
final class UploadResultNotifier implements Runnable {
	final ServerUploadTask task;
	
	private final boolean forceUpdate;
	
    UploadResultNotifier(ServerUploadTask task, boolean forceUpdate) {
    	   	this.task = task;
    	   	this.forceUpdate = forceUpdate;
    	   }
    
     public final void run() {
    	 // report the final upload status
	        CellTracker.postMmapResult(task.tracker, task.tracker.mmapStatus, forceUpdate);
	 }

 }
