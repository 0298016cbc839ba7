package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import device.ShadowLegacyGpsLocationManager;
import server.StandInServer;

/** The host's device around one CellTracker run: its radio, GPS, files and menu. */
final class Device {

	static final int[] ROWS = { R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
			R.id.txt_message_4, R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7,
			R.id.txt_message_8, R.id.txt_message_9, R.id.txt_message_10, R.id.txt_message_11 };

	final ActivityController<CellTracker> controller;
	final CellTracker tracker;
	final ShadowTelephonyManager phone;
	final ShadowLegacyGpsLocationManager gps;
	final File dir = new File(Environment.getExternalStorageDirectory(), "CellTracker");

	Device(int phoneType, String operator, String operatorName, CellLocation cell) {
		try {
			StandInServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		controller = Robolectric.buildActivity(CellTracker.class);
		tracker = controller.get();
		phone = shadowOf((TelephonyManager) tracker.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setPhoneType(phoneType);
		phone.setNetworkOperator(operator);
		phone.setNetworkOperatorName(operatorName);
		phone.setCellLocation(cell);
		gps = Shadow.extract(tracker.getSystemService(Context.LOCATION_SERVICE));
	}

	/** A GSM phone on 310-260 in the cell the stand-in server lists. */
	static Device gsm() {
		return new Device(TelephonyManager.PHONE_TYPE_GSM, "310260", "Carrier", gsmCell(14021, 52403, 183));
	}

	static Device cdma(String operatorName) {
		return new Device(TelephonyManager.PHONE_TYPE_CDMA, "310004", operatorName,
				cdmaCell(6871, 586777, -1065381, 4, 22));
	}

	static GsmCellLocation gsmCell(int lac, int cid, int psc) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		cell.setPsc(psc);
		return cell;
	}

	/** A CDMA cell that shows its base station position unmasked, as older devices do. */
	static CdmaCellLocation cdmaCell(int bid, int lat, int lon, int sid, int nid) {
		CdmaCellLocation cell = new CdmaCellLocation() {
			@Override
			public String toString() {
				return "[" + bid + "," + lat + "," + lon + "," + sid + "," + nid + "]";
			}
		};
		cell.setCellLocationData(bid, lat, lon, sid, nid);
		return cell;
	}

	Device start() {
		controller.setup();
		idle();
		return this;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	PhoneStateListener listener() {
		return phone.getListener();
	}

	String row(int number) {
		return ((TextView) tracker.findViewById(ROWS[number - 1])).getText().toString();
	}

	/** Runs what the app's threads post until the row passes the check, for up to 10 s. */
	String awaitRow(int number, Predicate<String> check) throws InterruptedException {
		for (int i = 0; i < 500 && !check.test(row(number)); i++) {
			Thread.sleep(20);
			idle();
		}
		return row(number);
	}

	void fix(String provider, double lat, double lon, float accuracy) {
		fix(provider, lat, lon, accuracy, 0L);
	}

	/** Delivers a fix taken ageMillis ago, 10 s after the last one. */
	void fix(String provider, double lat, double lon, float accuracy, long ageMillis) {
		fix(provider, lat, lon, accuracy, ageMillis, null);
	}

	void fix(String provider, double lat, double lon, float accuracy, long ageMillis, Bundle extras) {
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(31);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis() - ageMillis);
		location.setExtras(extras);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(location);
		idle();
	}

	/** The log files whose names start with the prefix, in name order. */
	File[] files(String prefix) {
		File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
		Arrays.sort(files);
		return files;
	}

	List<String> lines(String prefix) throws IOException {
		File[] files = files(prefix);
		return Files.readAllLines(files[files.length - 1].toPath());
	}

	/** The last cell CSV row, read under the file's header. */
	Map<String, String> lastCellRow() throws IOException {
		List<String> lines = lines("cell_data_");
		String[] names = lines.get(0).split(",");
		String[] values = lines.get(lines.size() - 1).split(",");
		assertEquals(names.length, values.length);
		Map<String, String> row = new HashMap<>();
		for (int i = 0; i < names.length; i++) {
			row.put(names[i], values[i]);
		}
		return row;
	}

	/** Clicks an item of the options menu as the activity fills and prepares it. */
	RoboMenuItem click(String title) {
		RoboMenu menu = new RoboMenu(tracker);
		tracker.onCreateOptionsMenu(menu);
		tracker.onPrepareOptionsMenu(menu);
		RoboMenuItem item = menu.findMenuItem(title);
		item.click();
		idle();
		return item;
	}

	/** A process exit, refused so that the test run goes on. */
	static final class ExitRefused extends SecurityException {
		final int status;

		ExitRefused(int status) {
			this.status = status;
		}
	}

	/** Runs the action and returns the status of the process exit it asked for, or -1 for none. */
	@SuppressWarnings("removal")
	static int exitStatus(Runnable action) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitRefused(status);
			}
		});
		try {
			action.run();
			return -1;
		} catch (RuntimeException e) {
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause instanceof ExitRefused) {
					return ((ExitRefused) cause).status;
				}
			}
			throw e;
		} finally {
			System.setSecurityManager(null);
		}
	}
}
