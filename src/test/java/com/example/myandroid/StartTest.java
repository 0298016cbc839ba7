/*
 * Starts the tracker on a simulated GSM device through Device.gsm().start() and checks one
 * start-up pass as a whole: the rows shown on screen, the CSV files opened and their first lines,
 * the views wired to fields, and the location listeners and broadcast receivers registered.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsRowsOpensFilesAndRegisters() throws Exception {
		Device device = Device.gsm().start();
		assertTrue(device.row(1), device.row(1).startsWith("GSM 52403:14021:183 (0B7)"));
		assertTrue(device.row(6), device.row(6).startsWith("MCC:MNC 310:260 Carrier"));
		// Row 8 is polled through awaitRow until it holds the loopback address rather than read at
		// once; the pattern accepts an optional dotted address before 127.0.0.1.
		assertTrue(device.awaitRow(8, r -> r.contains("127.0.0.1")).matches("IP ([0-9.]+)? 127\\.0\\.0\\.1 ."));
		assertTrue(device.tracker.mapView.isShown());

		List<String> cells = device.lines("cell_data_");
		assertTrue(cells.get(0).startsWith("id,source,mUTC,c_dt,CID,LAC,PSC,"));
		// The first data line after the header carries id 0 and source 19.
		assertTrue(cells.get(1).startsWith("0,19,"));
		assertEquals(1, device.files("gps_data_").length);

		assertSame(device.tracker.findViewById(R.id.txt_message_1), device.tracker.cellView);
		assertTrue(device.listener() instanceof CellStateListener);
		assertEquals(2, device.gps.getLocationUpdateListeners("gps").size());
		assertEquals(1, device.gps.getLocationUpdateListeners("network").size());
		Application app = RuntimeEnvironment.getApplication();
		// Seven receivers are counted on the application object.
		assertEquals(7, shadowOf(app).getRegisteredReceivers().size());
		assertTrue(ShadowLog.getLogsForTag("CellTracker").stream().noneMatch(l -> l.msg.contains("Phone Number")));
	}
}
