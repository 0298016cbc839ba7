/*
 * Feeds a started GSM Device with fixes, GPS status events, NMEA sentences and signal updates,
 * then checks the screen rows, the map centre and the gps_data_ and cell_data_ logs. Each test
 * builds its own device with Device.gsm().start(). Every Device.fix first runs the main looper 10
 * seconds forward, so successive fixes in one test are 10 s apart, and the time-window tests
 * depend on that spacing.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;

import android.telephony.SignalStrength;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Fixes, GPS status and NMEA sentences the device reports, log rotation. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void gpsFixShowsPositionCentresMapAndLogs() throws Exception {
		Device device = Device.gsm().start();
		device.fix(LocationManager.GPS_PROVIDER, 47.620512, -122.349284, 12f);
		// Row 4 shows the position to five decimals and height 31, the altitude that Device.fix
		// always sets.
		assertTrue(device.row(4), device.row(4).startsWith("GPS  47.62051 -122.34928 h 31 "));
		assertTrue(device.row(5), device.row(5).startsWith("R 12  vel 0.00 azi 0  "));
		assertTrue(device.row(6), device.row(6).startsWith("MCC:MNC 310:260 ")); // a GSM phone has no base position
		// The map centre is in microdegrees: 47.620512 × 1e6 = 47620512.
		assertEquals(new GeoPoint(47620512, -122349284), device.tracker.mapView.getMapCenter());
		List<String> gpsLog = device.lines("gps_data_");
		// The pattern spells out the GPS log line: the fix time, then latitude, longitude,
		// altitude, accuracy and two zero fields.
		assertTrue(gpsLog.get(gpsLog.size() - 1).matches("GPS LL \\d+ 47\\.620512 -122\\.349284 31\\.0 12\\.0 0\\.0 0\\.0"));
		Map<String, String> row = device.lastCellRow();
		// An accepted GPS fix writes a cell row with source 4, and that row carries the full
		// six-decimal latitude.
		assertEquals("4", row.get("source"));
		assertEquals("47.620512", row.get("Phone_Lat"));
	}

	@Test
	public void gpsStatusShowsSatellitesAndLogsThem() throws Exception {
		Device device = Device.gsm().start();
		// Satellite 7 is used in the fix and satellite 12 is not, so row 5 counts 1 of 2.
		GnssStatus status = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 32f, 45f, 5f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20.5f, 10f, 200f, false, false, false, false, 0f, false, 0f)
				.build();
		device.gps.sendGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, status, 0);
		// The first-fix event carries 12345 ms, which the log shows below as 12.345 sec.
		device.gps.sendGpsStatus(GpsStatus.GPS_EVENT_FIRST_FIX, status, 12345);
		assertTrue(device.row(5), device.row(5).startsWith(" Sat 1/2 "));
		List<String> gpsLog = device.lines("gps_data_");
		// The log is read from index 0 because no fix was delivered before these status events.
		assertEquals("GPS SL List of 2 satellites (1 used in fix):", gpsLog.get(0));
		assertEquals("GPS PRN  7 A=Y E=Y U=Y SNR 32 azi   5.0 ele 45.0", gpsLog.get(1));
		assertEquals("GPS PRN 12 A=N E=N U=N SNR 20.5 azi 200.0 ele 10.0", gpsLog.get(2));
		assertEquals("GPS SL TimetoFirstFix 12.345 sec", gpsLog.get(3));
	}

	@Test
	public void nmeaAndGpsStatusAreLoggedOnceSwitchedOn() throws Exception {
		// This is committed before start, so the activity reads GPS logging as off when it is
		// created. The clicks then switch NMEA on and GPS back on.
		RuntimeEnvironment.getApplication().getSharedPreferences("CellTracker", 0).edit()
				.putBoolean("GpsWrite", false).commit();
		Device device = Device.gsm().start();
		device.click("NMEA");
		device.gps.sendNmeaSentence(1000L, "$GPGGA,123519,4807.038,N*47\r\n");
		device.click("GPS");
		device.gps.sendGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, new GnssStatus.Builder().build(), 0);
		List<String> gpsLog = device.lines("gps_data_");
		// The sentence's trailing CR LF does not appear in the log; the logged line ends in a
		// single space instead.
		assertEquals("NMEA 1000 $GPGGA,123519,4807.038,N*47 ", gpsLog.get(0));
		// An empty status still logs the header line, with both counts at zero.
		assertEquals("GPS SL List of 0 satellites (0 used in fix):", gpsLog.get(1));
	}

	@Test
	public void firstFixCentresMapWithSavedLayerAndZoom() throws Exception {
		Device device = Device.gsm().start();
		// Before any fix the map is not in satellite mode. The first fix applies the satellite
		// layer and zoom 16.
		assertEquals(false, device.tracker.mapView.isSatellite());
		device.fix(LocationManager.GPS_PROVIDER, 35.68, 137.0, 8f);
		assertTrue(device.tracker.mapView.isSatellite());
		assertEquals(new GeoPoint(35680000, 137000000), device.tracker.mapView.getMapCenter());
		assertEquals(16, device.tracker.mapView.getZoomLevel());
	}

	@Test
	public void networkFixIgnoredWithin100SecondsOfGpsFixAndCodedByItsOwnExtras() throws Exception {
		Device device = Device.gsm().start();
		device.fix(LocationManager.GPS_PROVIDER, 47.62, -122.35, 10f);
		// This network fix comes ten seconds after the GPS fix, so it is ignored and row 4 keeps
		// the GPS position.
		device.fix(LocationManager.NETWORK_PROVIDER, 47.7, -122.4, 500f);
		assertTrue(device.row(4), device.row(4).startsWith("GPS  47.62000 -122.35000 "));
		// This GPS fix was taken 101 s ago. The network fixes that follow therefore come more than
		// 100 s after the latest GPS fix time, and they are shown.
		device.fix(LocationManager.GPS_PROVIDER, 47.63, -122.35, 10f, 101000L);
		Bundle wifi = new Bundle();
		// The networkLocationType extra sets the label. With wifi the row shows WIFI and the cell
		// row gets source 5; without extras the row shows NETWORK and source 6.
		wifi.putString("networkLocationType", "wifi");
		device.fix(LocationManager.NETWORK_PROVIDER, 47.71, -122.4, 50f, 0L, wifi);
		assertTrue(device.row(4), device.row(4).startsWith("WIFI 47.71000 -122.40000 "));
		assertEquals("5", device.lastCellRow().get("source"));
		device.fix(LocationManager.NETWORK_PROVIDER, 47.72, -122.4, 500f);
		assertTrue(device.row(4), device.row(4).startsWith("NETWORK 47.72000 -122.40000 "));
		assertEquals("6", device.lastCellRow().get("source"));
	}

	@Test
	public void nearDuplicateGpsFixesDroppedUpToEightTimes() throws Exception {
		Device device = Device.gsm().start();
		device.fix(LocationManager.GPS_PROVIDER, 47.62, -122.35, 60f);
		// The new cell writes a source 1 cell row, and that row stays last only while no GPS fix
		// is accepted.
		device.phone.setCellLocation(Device.gsmCell(14022, 52404, 7));
		for (int i = 0; i < 8; i++) {
			// The offsets alternate between 0.00015° and 0.0003° of latitude, about 17 m and 33 m,
			// and every one of these fixes is dropped as a near duplicate.
			device.fix(LocationManager.GPS_PROVIDER, 47.6200 + (i % 2 + 1) * 0.00015, -122.35, 60f);
			assertTrue(device.row(4), device.row(4).startsWith("GPS  47.62000 "));
		}
		assertEquals("1", device.lastCellRow().get("source"));
		// The ninth near fix in a row is accepted; it moves row 4 and writes a source 4 row.
		device.fix(LocationManager.GPS_PROVIDER, 47.62015, -122.35, 60f);
		assertTrue(device.row(4), device.row(4).startsWith("GPS  47.62015 "));
		assertEquals("4", device.lastCellRow().get("source"));
	}

	@Test
	public void providerDisabledClearsPositionAndLetsNetworkFixIn() throws Exception {
		Device device = Device.gsm().start();
		device.fix(LocationManager.GPS_PROVIDER, 47.62, -122.35, 10f);
		device.gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The provider-disabled callback runs on the main looper, so the looper must be idled
		// before the checks.
		device.idle();
		assertEquals(0.0, device.tracker.phoneLat, 0.0);
		assertEquals("none", device.tracker.locationProvider);
		// This fix comes only ten seconds after the GPS fix, yet it is shown, because disabling
		// the provider cleared the GPS position.
		device.fix(LocationManager.NETWORK_PROVIDER, 47.7, -122.4, 500f);
		assertTrue(device.row(4), device.row(4).startsWith("NETWORK 47.70000 -122.40000 "));
	}

	@Test
	public void cellFileRotatesAfter5000Rows() throws Exception {
		Device device = Device.gsm().start();
		SignalStrength signal = RadioTest.signal("SignalStrength: 12 3 -80 -75 -90 -70 8", true);
		// Each signal update writes one cell row.
		for (int i = 0; i < 4998; i++) {
			device.phone.setSignalStrength(signal);
		}
		assertEquals(1, device.files("cell_data_").length);
		Thread.sleep(1000); // a new second, so the new file gets a new name
		// The next update moves logging to a second file. The first file then holds 5002 lines and
		// the new one holds a single line.
		device.phone.setSignalStrength(signal);
		File[] files = device.files("cell_data_");
		assertEquals(2, files.length);
		assertEquals(5002, Files.readAllLines(files[0].toPath()).size());
		assertEquals(1, Files.readAllLines(files[1].toPath()).size());
	}
}
