/*
 * Clicks the activity's options menu through Device.click, long-presses and touches views, then
 * checks files, toasts, tones, location requests, preferences and map state. Device.click builds a
 * fresh menu each time and runs the activity's create and prepare calls, so the checked states
 * reflect the activity's current flags. The exit test catches the process exit through
 * Device.exitStatus and then inspects what was written before it.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.location.LocationRequest;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The options menu, the action bar and touches. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void saveClosesFilesOpensNewOnesAndCountsLines() throws Exception {
		Device device = Device.gsm().start();
		Thread.sleep(1000); // a new second, so the new files get new names
		device.click("Save");
		File[] cells = device.files("cell_data_");
		File[] gps = device.files("gps_data_");
		assertEquals(2, cells.length);
		assertEquals(2, gps.length);
		// The toast's count leaves out the header: the closed cell file holds 4 lines but is
		// reported with 3.
		assertTrue(ShadowToast.showedToast("Saved: " + cells[0] + " with 3 lines"));
		assertEquals("Saved: " + gps[0] + " with 0 lines", ShadowToast.getTextOfLatestToast());
		assertEquals(4, Files.readAllLines(cells[0].toPath()).size());
	}

	@Test
	public void exitWritesRowsClosesFilesSavesSettingsAndEnds() throws Exception {
		Device device = Device.gsm().start();
		device.tracker.mapController.setZoom(9);
		// Status 0 means the Exit path asked to end the process; because the exit is refused, the
		// checks below can still run.
		assertEquals(0, Device.exitStatus(() -> device.click("Exit")));
		List<String> cells = device.lines("cell_data_");
		// Exit writes two final cell rows before it closes both files.
		assertTrue(cells.get(cells.size() - 2).startsWith("2,16,"));
		assertTrue(cells.get(cells.size() - 1).startsWith("3,11,"));
		assertNull(device.tracker.cellOut);
		assertNull(device.tracker.gpsOut);
		// The zoom set above is saved under Zoom; the 16 here is only the read's fallback.
		assertEquals(9, device.tracker.getPreferences(0).getInt("Zoom", 16));
		// No network location listener remains registered after exit.
		assertTrue(device.gps.getLocationUpdateListeners("network").isEmpty());
	}

	@Test
	public void flushHidesActionBarAndLongPressShowsIt() {
		Device device = Device.gsm().start();
		device.click("Flush");
		assertFalse(device.tracker.getActionBar().isShowing());
		// The long click on the cell view is handled, and the action bar shows once the main
		// looper has been idled.
		assertTrue(device.tracker.cellView.performLongClick());
		device.idle();
		assertTrue(device.tracker.getActionBar().isShowing());
	}

	@Test
	public void versionShowsNameAndCode() {
		Device device = Device.gsm().start();
		device.click("Version");
		assertEquals("Version 1.0  (1) release", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void satelliteAndCenterFollowTheMenu() {
		Device device = Device.gsm().start();
		device.fix(LocationManager.GPS_PROVIDER, 47.62, -122.35, 10f);
		assertTrue(device.tracker.mapView.isSatellite());
		// The first fix turned satellite mode on, so this click turns it off and the returned item
		// is unchecked.
		assertFalse(device.click("Satellite").isChecked());
		assertFalse(device.tracker.mapView.isSatellite());
		// The first click turns centring off, so moving the map to 0,0 sticks. The second click
		// turns it back on and recentres on the last fix, 47.62, -122.35 in microdegrees.
		device.click("Center");
		device.tracker.mapController.animateTo(new GeoPoint(0, 0));
		assertTrue(device.click("Center").isChecked());
		assertEquals(new GeoPoint(47620000, -122350000), device.tracker.mapView.getMapCenter());
	}

	static LocationRequest networkRequest(Device device) {
		List<LocationRequest> requests = device.gps.getLocationRequests(LocationManager.NETWORK_PROVIDER);
		// Exactly one network request must exist, so each change has to replace the registration
		// rather than add a new one.
		assertEquals(1, requests.size());
		return requests.get(0);
	}

	@Test
	public void stepAndTimeRegisterLocationUpdatesAgain() {
		Device device = Device.gsm().start();
		// The defaults are 10 m and 1000 ms. Large Step and Long Time switch these to 100 m and
		// 10000 ms, and a second click switches them back.
		assertEquals(10f, networkRequest(device).getMinUpdateDistanceMeters(), 0f);
		assertEquals(1000L, networkRequest(device).getIntervalMillis());
		device.click("Large Step");
		assertEquals(100f, networkRequest(device).getMinUpdateDistanceMeters(), 0f);
		device.click("Long Time");
		assertEquals(10000L, networkRequest(device).getIntervalMillis());
		device.click("Large Step");
		device.click("Long Time");
		assertEquals(10f, networkRequest(device).getMinUpdateDistanceMeters(), 0f);
		assertEquals(1000L, networkRequest(device).getIntervalMillis());
	}

	@Test
	public void loggingSwitchesOpenAndCloseFilesAndSoundPlaysTones() throws Exception {
		Device device = Device.gsm().start();
		device.click("Cell");
		assertNull(device.tracker.cellOut);
		device.click("Cell");
		assertNotNull(device.tracker.cellOut);
		// Switching cell logging off closes and drops the file. Switching it on again opens a new
		// file that starts with the CSV header.
		assertTrue(device.lines("cell_data_").get(0).startsWith("id,source,mUTC,"));
		device.click("Sound");
		device.click("Save");
		// With sound on, Save plays a tone; only the type of the first played tone is checked.
		assertEquals(7, ShadowToneGenerator.getPlayedTones().get(0).type());
	}

	@Test
	public void gpsAndNmeaShareOneFileUntilBothAreOff() {
		Device device = Device.gsm().start();
		// GPS logging starts on, so after these clicks NMEA is on, GPS is off and the shared file
		// stays open. The file closes only once NMEA goes off too, and it opens again with GPS.
		device.click("NMEA");
		device.click("GPS");
		assertNotNull(device.tracker.gpsOut);
		device.click("NMEA");
		assertNull(device.tracker.gpsOut);
		device.click("GPS");
		assertNotNull(device.tracker.gpsOut);
	}

	@Test
	@Config(qualifiers = "h640dp") // a phone tall enough to show the map below the rows
	public void touchIsLoggedAndPassedOnToTheMap() {
		Device device = Device.gsm().start();
		int[] at = new int[2];
		device.tracker.mapView.getLocationInWindow(at);
		// This is a down event 5 px inside the map view's window position. The activity's dispatch
		// logs it under TOUCH SCREEN and returns true.
		MotionEvent down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0);
		assertTrue(device.tracker.dispatchTouchEvent(down));
		assertTrue(ShadowLog.getLogsForTag("TOUCH SCREEN").get(0).msg.startsWith("touch at x "));
	}
}
