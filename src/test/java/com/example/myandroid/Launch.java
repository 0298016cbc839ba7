package com.example.myandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts CellTracker on its host here, Robolectric, with the stand-in server, on a GSM device,
 * prints the 11 rows of the screen, then pauses and destroys it: mvn -q test -Dtest=Launch. Its
 * name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Device device = Device.gsm().start();
		device.awaitRow(7, row -> row.startsWith("MMAP "));
		device.awaitRow(8, row -> row.contains("127.0.0.1"));
		for (int row = 1; row <= Device.ROWS.length; row++) {
			System.out.println(device.row(row));
		}
		device.controller.pause().stop().destroy();
	}
}
