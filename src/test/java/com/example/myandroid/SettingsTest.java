/*
 * Changes zoom, satellite mode, GPS logging and sound on a started device, then overwrites the
 * static flags. It checks that the settings come back after pause and resume, and in a new
 * activity created from the saved instance state.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings come back after pause and resume, and after recreation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Zooms the map to 12 and switches satellite, GPS logging and sound. */
	static Device changeSettings() {
		// Each click toggles a setting; satellite mode and GPS logging end up off and sound ends
		// up on, as the tests assert.
		Device device = Device.gsm().start();
		device.tracker.mapController.setZoom(12);
		device.click("Satellite");
		device.click("GPS");
		device.click("Sound");
		return device;
	}

	@Test
	public void settingsComeBackAfterPauseAndResume() {
		Device device = changeSettings();
		device.controller.pause();
		// Wrong values set while paused must be replaced on resume with what pause stored.
		CellTracker.gpsWriteEnabled = true;
		CellTracker.soundEnabled = false;
		device.controller.resume();
		assertEquals(12, device.tracker.zoomLevel);
		assertFalse(device.tracker.satelliteMode);
		assertFalse(CellTracker.gpsWriteEnabled);
		assertTrue(CellTracker.soundEnabled);
	}

	@Test
	public void settingsComeBackFromSavedStateInANewProcess() {
		Device device = changeSettings();
		Bundle state = new Bundle();
		device.controller.pause().saveInstanceState(state).stop().destroy();
		CellTracker.gpsWriteEnabled = true; // as a new process starts
		CellTracker.nmeaWriteEnabled = true;
		CellTracker.soundEnabled = false;
		// The new activity is built from the saved bundle alone, and the asserted values must come
		// from that restore rather than from the static fields just reset.
		CellTracker tracker = Robolectric.buildActivity(CellTracker.class).create(state).get();
		assertEquals(12, tracker.zoomLevel);
		assertFalse(tracker.satelliteMode);
		assertFalse(CellTracker.gpsWriteEnabled);
		assertFalse(CellTracker.nmeaWriteEnabled);
		assertTrue(CellTracker.soundEnabled);
	}
}
