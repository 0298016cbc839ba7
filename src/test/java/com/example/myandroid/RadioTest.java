/*
 * Drives the phone side of a started Device through cell location changes, signal strengths given
 * as text, LTE cell info and data connection states. The tests check rows 1 to 3, 6, 7, 10 and 11,
 * the played tones, the toasts and the last cell_data_ row. Signal strengths and cell locations
 * are faked by subclasses whose toString returns a chosen text, so the tests exercise how the
 * tracker parses that text, including which partial texts it applies.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Collections;
import java.util.Map;

/** Cell, signal, LTE and data connection changes the phone reports. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	/** A signal strength that describes itself as older devices do. */
	static SignalStrength signal(String text, boolean gsm) {
		// Only toString and isGsm are overridden, and the tests assert that the tracker takes its
		// values from this text.
		return new SignalStrength() {
			@Override
			public String toString() {
				return text;
			}

			@Override
			public boolean isGsm() {
				return gsm;
			}
		};
	}

	/**
	 * TAC 165 appears on row 10 as 0A5, its hex form, followed by CI 1A2B3C and PCI 301. The
	 * values -95, -11, 5, 7 and 12 reappear on row 11.
	 */
	static CellInfo lteCell() {
		return CellInfoLteBuilder.newBuilder()
				.setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("410")
						.setTac(165).setCi(0x1A2B3C).setPci(301).build())
				.setCellSignalStrength(new CellSignalStrengthLte(-60, -95, -11, 5, 7, 12)).build();
	}

	@Test
	public void gsmCellChangeShowsCellLooksItUpAndLogsRow() throws Exception {
		Device device = Device.gsm().start();
		device.phone.setCellLocation(Device.gsmCell(14022, 52404, 7));
		device.idle();
		// The GSM row shows CID:LAC:PSC.
		assertTrue(device.row(1), device.row(1).startsWith("GSM 52404:14022:7 (07)"));
		assertTrue(device.awaitRow(7, row -> row.contains("14022")).startsWith("MMAP NOT FOUND for 260:14022:7 "));
		Map<String, String> row = device.lastCellRow();
		assertEquals("1", row.get("source"));
		assertEquals("52404", row.get("CID"));
		assertEquals("14022", row.get("LAC"));
		assertEquals("7", row.get("PSC"));
	}

	@Test
	public void cdmaCellChangeShowsSectorTurnAndBaseStation() throws Exception {
		Device device = Device.cdma("Carrier").start();
		// Moving from base 0x1AD1 to 0x1AD2 (6866) gives the NW sector mark and an R turn on row
		// 1.
		device.phone.setCellLocation(Device.cdmaCell(0x1AD1, 586777, -1065381, 4, 22));
		device.fix(LocationManager.GPS_PROVIDER, 40.7, -74.0, 5f);
		device.phone.setCellLocation(Device.cdmaCell(0x1AD2, 586777, -1065381, 4, 22));
		device.idle();
		assertTrue(device.row(1), device.row(1).startsWith("CDMA 4:22:6866 (1AD2) NW R"));
		// The raw position is in quarter arc-seconds, 14400 per degree: 586777 / 14400 ≈ 40.74840
		// and -1065381 / 14400 ≈ -73.98479. The distance d and the direction N are measured from
		// the GPS fix at 40.7, -74.0.
		assertTrue(device.row(6), device.row(6).matches("BASE 40\\.74840 -73\\.98479 d 55\\d\\d N  ."));
		Map<String, String> row = device.lastCellRow();
		assertEquals("40.748402", row.get("Cdma_Lat"));
		assertEquals("-73.984791", row.get("Cdma_Lon"));
	}

	@Test
	public void signalStrengthShowsSignalAndEvdoRows() throws Exception {
		Device device = Device.gsm().start();
		// The fifth to seventh fields, -90, -70 and 8, reach row 3 as EvDo dBm, EcIo -7.0 in
		// tenths, and SNR.
		device.phone.setSignalStrength(signal("SignalStrength: 12 3 -80 -75 -90 -70 8", true));
		device.idle();
		assertEquals("GSM ASU 12 BER 3 |", device.row(2));
		assertTrue(device.row(3), device.row(3).startsWith("EvDo dBm -90  SNR 8 EcIo -7.0 UNKNOWN"));
		Map<String, String> row = device.lastCellRow();
		// A signal update writes a source 2 cell row.
		assertEquals("2", row.get("source"));
		assertEquals("12", row.get("gsmSignalStrength"));
		assertEquals("-90", row.get("EvDo_dBm"));
	}

	@Test
	public void lteCellInfoShowsNetworkAndLteRows() throws Exception {
		Device device = Device.gsm().start();
		// The LTE data connection is reported straight through the listener before the cell info
		// arrives. Rows 10 and 11 then show the cell, and the cell row gets source 10.
		device.listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_LTE);
		device.phone.setAllCellInfo(Collections.singletonList(lteCell()));
		device.idle();
		assertTrue(device.row(10), device.row(10).startsWith("4G LTE 0A5:1A2B3C:301"));
		assertTrue(device.row(11), device.row(11).startsWith("4G LTE SS -1 dBm -95 -11 5 CQI 7 TA 12"));
		Map<String, String> row = device.lastCellRow();
		assertEquals("10", row.get("source"));
		assertEquals("165", row.get("TAC"));
		device.phone.setSignalStrength(signal("SignalStrength: 12 3 -80 -75 -90 -70 8", true));
		assertTrue(device.row(6), device.row(6).matches(" .")); // no base position, no BAD row
	}

	@Test
	public void dataConnectionClearsLteRefreshesRowsAndSounds() throws Exception {
		Device device = Device.gsm().start();
		device.listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_HSDPA);
		assertTrue(device.row(10), device.row(10).startsWith("3G MCC:MNC "));
		assertTrue(device.row(11), device.row(11).startsWith("3G HSDPA "));
		device.click("Sound");
		// With sound on, switching to LTE plays a tone whose type is checked below.
		device.listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(91, ShadowToneGenerator.getPlayedTones().get(0).type());
		device.phone.setAllCellInfo(Collections.singletonList(lteCell()));
		// Back on HSDPA with LTE cell info present, the toast names state 2 (DATA_CONNECTED) and
		// the network type. Row 11 resets every LTE value to -1 except TA 12, while row 10 still
		// shows the LTE identity.
		device.listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_HSDPA);
		device.idle();
		assertEquals("DATA connected (2) HSDPA", ShadowToast.getTextOfLatestToast());
		assertTrue(device.row(11), device.row(11).startsWith("4G LTE SS -1 dBm -1 -1 -1 CQI -1 TA 12"));
		assertTrue(device.row(10), device.row(10).startsWith("4G LTE 0A5:1A2B3C:301"));
		Map<String, String> row = device.lastCellRow();
		// The data connection change writes a source 3 row that carries the network type name.
		assertEquals("3", row.get("source"));
		assertEquals("HSDPA", row.get("NetworkType"));
	}

	/** A cell location whose description is the given text. */
	static CellLocation described(String text, boolean gsm) {
		// The subclass sets the cell type, and toString gives the text under test.
		return gsm ? new GsmCellLocation() {
			@Override
			public String toString() {
				return text;
			}
		} : new CdmaCellLocation() {
			@Override
			public String toString() {
				return text;
			}
		};
	}

	@Test
	public void gsmLocationStringsUpdateOnlyFieldsTheyCarry() throws Exception {
		Device device = Device.gsm().start();
		// A one-field text changes only the LAC; CID 52403 and PSC 183 are kept.
		device.phone.setCellLocation(described("[14030]", true));
		assertTrue(device.row(1), device.row(1).startsWith("GSM 52403:14030:183 "));
		// With an unparsable CID only LAC 14031 is taken, and PSC 5 is not applied either.
		device.phone.setCellLocation(described("[14031,x,5]", true));
		assertTrue(device.row(1), device.row(1).startsWith("GSM 52403:14031:183 "));
	}

	@Test
	public void cdmaLocationStringNeedsAllFiveFields() throws Exception {
		Device device = Device.cdma("Carrier").start();
		// A four-field text is ignored, so row 1 keeps SID 4, NID 22 and base 6871.
		device.phone.setCellLocation(described("[7000,0,0,5]", false));
		assertTrue(device.row(1), device.row(1).startsWith("CDMA 4:22:6871 "));
		// A five-field text is applied even though its last field is unparsable: base 7000 and SID
		// 5 are taken, and NID stays 22.
		device.phone.setCellLocation(described("[7000,0,0,5,x]", false));
		assertTrue(device.row(1), device.row(1).startsWith("CDMA 5:22:7000 "));
	}

	/** The sector and turn marks the cell row shows after moving to a base station id. */
	static String marks(Device device, int bid) {
		device.phone.setCellLocation(Device.cdmaCell(bid, 0, 0, 4, 22));
		String row = device.row(1);
		// Returns the five characters after the closing bracket of the hex base id: a sector label
		// padded to three characters, then a turn mark.
		return row.substring(row.indexOf(')') + 1, row.indexOf(')') + 6);
	}

	@Test
	public void sectorDigitAndTurnWrapFollowTheOperator() throws Exception {
		Device verizon = Device.cdma("Verizon Wireless").start();
		// For this operator the sector is the third hex digit from the right: 1 is SW, 2 is NW and
		// 3 is E. The first change has no known earlier sector, so it gets no turn mark. The moves
		// 1 to 2, 2 to 3 and 3 to 1 are R, 1 to 3 is L, and the same sector is blank.
		assertEquals(" SW  ", marks(verizon, 0x1123));
		assertEquals(" NW R", marks(verizon, 0x1223));
		assertEquals(" E  R", marks(verizon, 0x1323));
		assertEquals(" SW R", marks(verizon, 0x1123));
		assertEquals(" E  L", marks(verizon, 0x1323));
		assertEquals(" E   ", marks(verizon, 0x1324));
		verizon.controller.pause().stop().destroy();

		Device other = Device.cdma("Carrier").start();
		// Other operators use the last hex digit instead: 3 is E and 1 is SW. Again 3 to 1 is R
		// and 1 to 3 is L.
		assertEquals(" E   ", marks(other, 0x1BD3));
		assertEquals(" SW R", marks(other, 0x1BD1));
		assertEquals(" E  L", marks(other, 0x1BD3));
	}

	@Test
	public void cdmaBasePositionFromRawInsideRangeAndEstimateOutside() throws Exception {
		Device device = Device.cdma("Carrier").start();
		device.fix(LocationManager.GPS_PROVIDER, 35.68, 137.0, 5f);
		device.phone.setCellLocation(Device.cdmaCell(6871, -1296000, 2592000, 4, 22));
		// -1296000 and 2592000 are exactly -90 and 180 degrees at 14400 per degree, which is
		// inside range, so the raw position is shown.
		assertTrue(device.row(6), device.row(6).startsWith("BASE -90.00000 180.00000 d "));
		// 6800 in the upper 16 bits and 55100 in the lower give a value far beyond 90 degrees. The
		// row instead shows a position estimated near the fix at 35.68, 137.0, lying NE of it.
		device.phone.setCellLocation(Device.cdmaCell(6871, 6800 << 16 | 55100, 0, 4, 22));
		assertTrue(device.row(6), device.row(6).matches("BASE 35\\.6841\\d 137\\.0055\\d d \\d+ NE ."));
		device.fix(LocationManager.GPS_PROVIDER, 40.7, -74.0, 5f);
		device.phone.setCellLocation(Device.cdmaCell(6871, 0xBE5BF419, 0, 4, 22)); // west: one copy down
		assertTrue(device.row(6), device.row(6).startsWith("BASE 40.74840 -73.98479 d 55"));
		device.phone.setCellLocation(Device.cdmaCell(6871, Integer.MAX_VALUE, Integer.MAX_VALUE, 4, 22));
		assertTrue(device.row(6), device.row(6).startsWith("MCC:MNC ")); // masked: no position
	}

	@Test
	public void signalStringsOf8To14FieldsClearMaxValue() throws Exception {
		Device device = Device.gsm().start();
		CellTracker tracker = device.tracker;
		// This text has thirteen fields. After the seven GSM and CDMA values come LTE SS 25, RSRP
		// -95, an unchecked -11, RSSNR Integer.MAX_VALUE, CQI 7 and a voice text. MAX_VALUE is
		// stored as -1, and gsm|lte sets voiceGsmLte.
		device.phone.setSignalStrength(signal("SignalStrength: 12 3 -80 -75 -90 -70 8 25 -95 -11 2147483647 7 gsm|lte", true));
		assertEquals(25, tracker.lteSs);
		assertEquals(-95, tracker.lteRsrp);
		assertEquals(-1, tracker.lteRssnr);
		assertEquals(7, tracker.lteCqi);
		assertTrue(tracker.voiceGsmLte);
		// This text has twelve fields and no voice text; here SS and CQI are Integer.MAX_VALUE, so
		// both become -1.
		device.phone.setSignalStrength(signal("SignalStrength: 14 0 -80 -75 -90 -70 8 2147483647 -97 -12 4 2147483647", true));
		assertEquals(-1, tracker.lteSs);
		assertEquals(-97, tracker.lteRsrp);
		assertEquals(4, tracker.lteRssnr);
		assertEquals(-1, tracker.lteCqi);
		// Seven fields update only the GSM and CDMA values, and the earlier LTE values stay.
		device.phone.setSignalStrength(signal("SignalStrength: 16 1 -80 -75 -90 -70 8", true));
		assertEquals(16, tracker.gsmAsu);
		assertEquals(-97, tracker.lteRsrp);
	}
}
