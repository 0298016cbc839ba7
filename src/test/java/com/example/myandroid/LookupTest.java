package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cell lookup and the external address, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

	@Test
	public void listedCellShowsPositionAndRange() throws Exception {
		Device device = Device.gsm().start();
		String row = device.awaitRow(7, r -> r.startsWith("MMAP "));
		assertTrue(row, row.startsWith("MMAP 47.62051 -122.34928 s 850 "));
	}

	@Test
	public void unknownMncShowsSearchingWithoutRequest() throws Exception {
		Device device = new Device(TelephonyManager.PHONE_TYPE_GSM, "", "",
				Device.gsmCell(14021, 52403, 183)).start();
		// An empty operator leaves the MNC at -1, so the lookup stays SEARCHING for -1:LAC:PSC.
		assertTrue(device.row(7), device.row(7).startsWith("MMAP SEARCHING for -1:14021:183 "));
		// Half a second of posted work still leaves SEARCHING, which shows that no answer arrived.
		Thread.sleep(500);
		device.idle();
		assertTrue(device.row(7), device.row(7).startsWith("MMAP SEARCHING "));
	}

	@Test
	public void connectivityChangeRefreshesIpAndLooksCellUpAgain() throws Exception {
		Device device = Device.gsm().start();
		String lookup = device.awaitRow(7, r -> r.startsWith("MMAP 47.62051"));
		String ip = device.awaitRow(8, r -> r.contains("127.0.0.1"));
		// The connectivity broadcast repeats both requests. Row 7 changes only in its last
		// character, and row 8 changes but still holds the address.
		device.tracker.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.idle();
		String again = device.awaitRow(7, r -> !r.equals(lookup));
		assertNotEquals(lookup, again);
		assertEquals(lookup.substring(0, lookup.length() - 1), again.substring(0, again.length() - 1));
		assertTrue(device.awaitRow(8, r -> !r.equals(ip) && r.contains("127.0.0.1")).contains(" 127.0.0.1 "));
	}
}
