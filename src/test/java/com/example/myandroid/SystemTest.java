/*
 * Drives a started tracker with system broadcasts and menu selections, and then reads its state
 * back through rows, toasts, location listeners, files and the exit status. The helper battery
 * builds each battery broadcast and idles the device, listening takes any network-provider
 * listener as a sign that tracking is running, and select runs one menu item.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Battery and airplane broadcasts, and the menu below API 17. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	/**
	 * Voltage, plug type and technology are always 4150 mV, USB and Li-ion, and tenthsC is tenths
	 * of a degree, so 312 is 31.2 C. The helper idles after sending so that callers assert on the
	 * outcome of the broadcast.
	 */
	static void battery(Device device, int level, int scale, int health, int tenthsC) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4150).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
		device.tracker.sendBroadcast(intent);
		device.idle();
	}

	/**
	 * Stopping tracking leaves the network provider with no listeners, which is what the low, hot
	 * and overheat cases check.
	 */
	static boolean listening(Device device) {
		return !device.gps.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty();
	}

	@Test
	public void batteryRowAndLowBatteryExitAfterTenSeconds() throws Exception {
		Device device = Device.gsm().start();
		battery(device, 45, 50, BatteryManager.BATTERY_HEALTH_GOOD, 312);
		// The level of 45 on a scale of 50 gives 90%, 4150 mV shows as 4.15 V, and 312 shows as
		// 31.2 C.
		assertTrue(device.row(9), device.row(9).startsWith("USB 90% 4.15 V 31.2 C Li-ion "));
		// A level of 4 on a scale of 50 is 8%, which the toast reports as battery low, and
		// tracking stops.
		battery(device, 4, 50, BatteryManager.BATTERY_HEALTH_GOOD, 312);
		assertFalse(listening(device));
		assertEquals("Exiting: Battery low (8% 4.15 V)", ShadowToast.getTextOfLatestToast());
		assertNull(device.tracker.cellOut);
		// After the low-battery stop, line index 3 of the cell file holds id 2 and source 7.
		assertTrue(device.lines("cell_data_").get(3).startsWith("2,7,"));
		// The exit is delayed: nine idle seconds pass without exiting, and the tenth second exits
		// with status 0.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(0, Device.exitStatus(() -> ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)));
	}

	@Test
	public void batteryPercentWithAndWithoutScale() {
		Device device = Device.gsm().start();
		// With a scale of 0 the level is shown as the percent itself, and 250 tenths shows as "25
		// C", without the ".0" that the toasts keep.
		battery(device, 80, 0, BatteryManager.BATTERY_HEALTH_GOOD, 250);
		assertTrue(device.row(9), device.row(9).startsWith("USB 80% 4.15 V 25 C "));
		// A level of 150 with no scale shows 50%, which is not low, so listening goes on.
		battery(device, 150, 0, BatteryManager.BATTERY_HEALTH_GOOD, 250);
		assertTrue(device.row(9), device.row(9).startsWith("USB 50% "));
		assertTrue(listening(device));
	}

	@Test
	public void overheatHotAndLowBroadcastsStopAndOkayRestarts() {
		Device device = Device.gsm().start();
		// Overheat health stops tracking whatever the temperature, and the toast gives 400 tenths
		// as 40.0 C.
		battery(device, 45, 50, BatteryManager.BATTERY_HEALTH_OVERHEAT, 400);
		assertFalse(listening(device));
		assertEquals("Exiting: Battery overheat (40.0 C)", ShadowToast.getTextOfLatestToast());
		device.tracker.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		device.idle();
		assertTrue(listening(device));
		// Health is good here, but 550 tenths, that is 55.0 C, still stops tracking as too hot.
		battery(device, 45, 50, BatteryManager.BATTERY_HEALTH_GOOD, 550);
		assertFalse(listening(device));
		assertEquals("Exiting: Battery too hot (55.0 C)", ShadowToast.getTextOfLatestToast());
		// Okay and low are both queued before idling, and tracking ends stopped; the low toast has
		// no figures because the intent carries no extras.
		device.tracker.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		device.tracker.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		device.idle();
		assertFalse(listening(device));
		assertEquals("Exiting: Battery low", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void powerSourceHealthAndStatusNames() {
		// The codes follow the BatteryManager constants (plugged USB 2, health overheat 3, status
		// not charging 4), and any unmatched code gives "unknown " plus the number.
		assertEquals("on USB", CellTracker.powerSourceName(2));
		assertEquals("unknown 4", CellTracker.powerSourceName(4));
		assertEquals("overheat", CellTracker.batteryHealthName(3));
		assertEquals("unknown 9", CellTracker.batteryHealthName(9));
		assertEquals("not_charging", CellTracker.batteryStatusName(4));
		assertEquals("unknown 0", CellTracker.batteryStatusName(0));
	}

	@Test
	public void airplaneModeShowsOnAndOff() {
		Device device = Device.gsm().start();
		device.tracker.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		device.idle();
		assertEquals("AIRPLANE_MODE ON", ShadowToast.getTextOfLatestToast());
		// With no "state" extra the broadcast reads as off.
		device.tracker.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		device.idle();
		assertEquals("AIRPLANE_MODE OFF", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each item must report itself handled, and the device is idled so that the effects can be
	 * asserted.
	 */
	static void select(Device device, int id) {
		assertTrue(device.tracker.onOptionsItemSelected(new RoboMenuItem(id)));
		device.idle();
	}

	@Test
	public void menuIdsBelowApi17DoWhatTheirCasesSay() throws Exception {
		Device device = Device.gsm().start();
		CellTracker tracker = device.tracker;
		select(device, tracker.menuIdMapView);
		assertFalse(tracker.mapView.isSatellite());
		select(device, tracker.menuIdSatellite);
		assertTrue(tracker.mapView.isSatellite());
		select(device, tracker.menuIdDontCenter);
		assertFalse(tracker.centering);
		select(device, tracker.menuIdAutoCenter);
		assertTrue(tracker.centering);
		// Large step with long time sets the network request to 100 m and 10000 ms, and small step
		// with short time sets it back to 10 m and 1000 ms.
		select(device, tracker.menuIdLargeStep);
		select(device, tracker.menuIdLongTime);
		assertEquals(100f, MenuTest.networkRequest(device).getMinUpdateDistanceMeters(), 0f);
		assertEquals(10000L, MenuTest.networkRequest(device).getIntervalMillis());
		select(device, tracker.menuIdSmallStep);
		select(device, tracker.menuIdShortTime);
		assertEquals(10f, MenuTest.networkRequest(device).getMinUpdateDistanceMeters(), 0f);
		assertEquals(1000L, MenuTest.networkRequest(device).getIntervalMillis());
		select(device, tracker.menuIdAirplane);
		select(device, tracker.menuIdVersion);
		assertEquals("Version 1.0  (1) release", ShadowToast.getTextOfLatestToast());
		Thread.sleep(1000); // a new second, so the new files get new names
		// Save starts new files, so a second cell_data file appears next to the first.
		select(device, tracker.menuIdSave);
		assertEquals(2, device.files("cell_data_").length);
		// The exit item ends with status 0 and leaves the cell file closed.
		assertEquals(0, Device.exitStatus(() -> tracker.onOptionsItemSelected(new RoboMenuItem(tracker.menuIdExit))));
		assertNull(tracker.cellOut);
	}
}
