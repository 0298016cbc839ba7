/*
 * Turns telephony callbacks into state on a shared CellTracker, then asks CellTracker to refresh
 * its views, write a record row and recenter. Cell location callbacks parse the text form of a GSM
 * or CDMA location. They derive a base station position and CDMA sector movement by comparing
 * against the previous ids kept on the tracker. Signal strength and LTE cell info callbacks parse
 * numeric fields and map Integer.MAX_VALUE to -1. Connection callbacks store the network type and
 * data state that the signal and data activity callbacks later read, so their results depend on
 * the last connection callback received.
 */
package com.example.myandroid;

import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.util.List;

/**
 * Keeps no state of its own apart from the tracker reference; every parsed or derived value is
 * written to that CellTracker, whose static helpers then read it to update views and records.
 */
final class CellStateListener extends PhoneStateListener
{
  final CellTracker tracker;

  CellStateListener(CellTracker tracker)
  {
    this.tracker = tracker;
  }

  @Override
  public final void onCellLocationChanged(CellLocation location)
  {
    super.onCellLocationChanged(location);
    // One timestamp goes to both nowMillis and lastCellMillis, so the two always agree after a
    // location change.
    long now = System.currentTimeMillis();
    tracker.nowMillis = now;
    tracker.lastCellMillis = now;
    // Clears the base position before parsing: MAX_VALUE marks the raw coordinates as unparsed and
    // hasBase goes false, so a GSM update or a failed CDMA parse never shows a stale base station.
    // The CDMA branch later tests bsLatRaw against MAX_VALUE to see whether a latitude was parsed.
    tracker.bsLonRaw = Integer.MAX_VALUE;
    tracker.bsLatRaw = Integer.MAX_VALUE;
    tracker.bsLon = 0;
    tracker.bsLat = 0;
    tracker.hasBase = false;
    // Any phone type other than GSM or CDMA skips parsing and goes straight to the view updates
    // below.
    switch (tracker.phoneType)
    {
    case TelephonyManager.PHONE_TYPE_GSM:
    {
      // The cast is outside the try, so when phoneType is GSM the location must be a
      // GsmCellLocation or the exception leaves this callback.
      String str = ((GsmCellLocation) location).toString();
      try
      {
        int length = str.length();
        CellTracker.logDebug("GSM location string " + str);
        // Drops the first and last characters and splits on commas; a string like "[12,345,6]"
        // gives LAC 12, CID 345, PSC 6. An empty string makes substring throw, which the catch
        // below handles.
        String[] parts = str.substring(1, length - 1).split(",");
        int count = parts.length;
        if (count > 0)
        {
          tracker.gsmLac = Integer.parseInt(parts[0]);
          if (count >= 2)
          {
            tracker.gsmCid = Integer.parseInt(parts[1]);
            if (count >= 3)
            {
              tracker.gsmPsc = Integer.parseInt(parts[2]);
              if (CellTracker.debugLogging)
              {
                CellTracker.logDebug("CID " + tracker.gsmCid + " LAC " + tracker.gsmLac + " PSC " + tracker.gsmPsc);
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // If parsing stops partway, the fields already parsed keep their new values and the rest
        // keep their old ones; the lookup below still runs.
        Log.e("GsmLocation", "FAILED PARSING " + e);
      }
      // The final true marks a GSM lookup; the CDMA call below passes false and puts SID, NID and
      // BID in the same slots.
      CellTracker.requestMmapLookup(tracker, tracker.mcc, tracker.mnc, tracker.gsmLac, tracker.gsmCid, true);
      // The operator is refreshed only when the MNC or LAC differs from the stored copies, which
      // are updated afterwards so the next call compares against this one.
      if ((tracker.mnc != tracker.mncBackup) || (tracker.gsmLac != tracker.lastGsmLac))
      {
        tracker.updateNetworkOperator();
        tracker.mncBackup = tracker.mnc;
        tracker.lastGsmLac = tracker.gsmLac;
      }
      if (tracker.gsmCid != tracker.lastGsmCid) {
        tracker.lastGsmCid = tracker.gsmCid;
      }
      break;
    }
    case TelephonyManager.PHONE_TYPE_CDMA:
    {
      String str = ((CdmaCellLocation) location).toString();
      try
      {
        int length = str.length();
        CellTracker.logDebug("CDMA location string " + str);
        // All five fields must be present (BID, raw lat, raw lon, SID, NID). With fewer, the raw
        // coordinates stay at MAX_VALUE and neither position branch below runs.
        String[] parts = str.substring(1, length - 1).split(",");
        if (parts.length >= 5)
        {
          tracker.cdmaBid = Integer.parseInt(parts[0]);
          tracker.bsLatRaw = Integer.parseInt(parts[1]);
          tracker.bsLonRaw = Integer.parseInt(parts[2]);
          tracker.cdmaSid = Integer.parseInt(parts[3]);
          tracker.cdmaNid = Integer.parseInt(parts[4]);
          if (CellTracker.debugLogging)
          {
            CellTracker.logDebug("BID " + tracker.cdmaBid + " bsLatRaw " + tracker.bsLatRaw + " bsLonRaw " + tracker.bsLonRaw + " NID " + tracker.cdmaNid + " SID " + tracker.cdmaSid);
          }
        }
      }
      catch (Exception e)
      {
        Log.e("CdmaLocation", "FAILED PARSING " + e);
      }
      // Raw CDMA coordinates are in quarter arc seconds; 625 / 9 converts them to microdegrees
      if ((tracker.bsLatRaw >= -1296000) && (tracker.bsLatRaw <= 1296000) && (tracker.bsLonRaw >= -2592000) && (tracker.bsLonRaw <= 2592000))
      {
        // 1 quarter arc second is 1/14400 degree, or 625/9 microdegrees. The multiplication comes
        // first to keep precision and cannot overflow: 2592000 * 625 = 1,620,000,000. Example: 1296000
        // * 625 / 9 = 90,000,000 microdegrees, which is 90.0 degrees.
        tracker.bsLat = (tracker.bsLatRaw * 625 / 9);
        tracker.bsLon = (tracker.bsLonRaw * 625 / 9);
        // Converts microdegrees to degrees, e.g. 90,000,000 becomes 90.0.
        tracker.baseLat = (tracker.bsLat / 1000000.0D);
        tracker.baseLon = (tracker.bsLon / 1000000.0D);
        tracker.hasBase = true;
      }
      else if ((tracker.bsLatRaw != Integer.MAX_VALUE) && (tracker.phoneLat != 0.0D) && (tracker.phoneLon != 0.0D))
      {
        // Used when the raw values are out of range but a latitude was parsed and the phone has a
        // fix; a phone coordinate of exactly 0.0 counts as no fix. The returned pair is treated as
        // quarter arc seconds and converted just like the in-range case.
        Pair<Integer, Integer> pair = CellTracker.correctBaseStationPosition(tracker, tracker.bsLatRaw, tracker.phoneLat, tracker.phoneLon);
        tracker.bsLat = pair.first;
        tracker.bsLon = pair.second;
        CellTracker.logDebug("bsLat " + tracker.bsLat + " bsLon " + tracker.bsLon);
        tracker.bsLat = (tracker.bsLat * 625 / 9);
        tracker.bsLon = (tracker.bsLon * 625 / 9);
        tracker.baseLat = (tracker.bsLat / 1000000.0D);
        tracker.baseLon = (tracker.bsLon / 1000000.0D);
        tracker.hasBase = true;
      }
      // networkOperatorName must be non-null here. A match on this carrier name changes which hex
      // digit of the BID holds the sector.
      tracker.isVerizon = tracker.networkOperatorName.indexOf("Verizon") >= 0;
      int sectorDigit;
      if (tracker.isVerizon) {
        sectorDigit = 2;
      } else {
        sectorDigit = 4;
      }
      // Sector number is one hex digit of the base station id
      tracker.sector = tracker.cdmaBid >> (4 - sectorDigit) * 4 & 0xf;
      // sectorChange is computed only when SID and NID are unchanged and the BID moved; an
      // unchanged BID leaves the previous sectorChange in place.
      if ((tracker.cdmaSid == tracker.prevCdmaSid) && (tracker.cdmaNid == tracker.prevCdmaNid))
      {
        if (tracker.cdmaBid != tracker.prevCdmaBid)
        {
          // The mask clears the sector digit, so a zero result means the old and new BIDs differ
          // only in that digit, i.e. the same base station on another sector. Example with digit
          // 4: 0x1232 ^ 0x1231 = 0x3, masked to 0.
          if ((~(15 << (4 - sectorDigit) * 4) & (tracker.cdmaBid ^ tracker.prevCdmaBid)) == 0)
          {
            // Wraps the difference into -1..1 as on a three-sector ring: moving from sector 1 to 3
            // gives 2 - 3 = -1, and from 3 to 1 gives -2 + 3 = 1.
            tracker.sectorChange = tracker.sector - tracker.lastSector;
            if (tracker.sectorChange < -1) {
              tracker.sectorChange = tracker.sectorChange + 3;
            } else if (tracker.sectorChange > 1) {
              tracker.sectorChange = tracker.sectorChange - 3;
            }
          }
          else
          {
            tracker.sectorChange = 0;
          }
        }
      }
      else
      {
        tracker.sectorChange = 0;
      }
      // Must run after the sector logic above, because the prev* ids are overwritten only below.
      CellTracker.requestMmapLookup(tracker, tracker.mcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
      if ((tracker.cdmaSid != tracker.prevCdmaSid) || (tracker.cdmaNid != tracker.prevCdmaNid))
      {
        tracker.updateNetworkOperator();
        tracker.prevCdmaSid = tracker.cdmaSid;
        tracker.prevCdmaNid = tracker.cdmaNid;
      }
      // lastSector and prevCdmaBid are updated only after sectorChange used them, keeping the
      // comparison one step behind.
      if (tracker.cdmaBid != tracker.prevCdmaBid) {
        tracker.prevCdmaBid = tracker.cdmaBid;
      }
      if (tracker.sector != tracker.lastSector) {
        tracker.lastSector = tracker.sector;
      }
      break;
    }
    default:
      break;
    }
    // postPositionView gets 2 when a base position is known and 1 otherwise.
    CellTracker.updateCellView(tracker, true);
    if (tracker.hasBase) {
      CellTracker.postPositionView(tracker, 2);
    } else {
      CellTracker.postPositionView(tracker, 1);
    }
    // recordCellRow gets 1 from location changes, 2 from signal changes, 3 from connection changes
    // and 10 from LTE cell info.
    if ((CellTracker.cellWriteEnabled) && (tracker.cellOut != null)) {
      CellTracker.recordCellRow(tracker, 1);
    }
    // Recentering happens after the views and the record are updated, so it uses the new position
    // state.
    if (tracker.centering) {
      tracker.centerOnTarget();
    }
  }

  @Override
  public final void onSignalStrengthsChanged(SignalStrength signalStrength)
  {
    super.onSignalStrengthsChanged(signalStrength);
    tracker.nowMillis = System.currentTimeMillis();
    tracker.lastSignalMillis = tracker.nowMillis;
    tracker.gsmSignal = signalStrength.isGsm();
    // The toString text is parsed by position, and token 0 is skipped. Fewer than 8 tokens leaves
    // every field unchanged. 8 to 12 tokens update only the GSM, CDMA and EVDO fields. 13 tokens
    // add the LTE fields, and a 14th is the voice type.
    String str = signalStrength.toString();
    if (CellTracker.testMode) {
      CellTracker.logInfo(str);
    }
    Log.i("SignalStrength", str);
    String[] parts = str.split(" ");
    int length = parts.length;
    if (length >= 8)
    {
      try
      {
        tracker.gsmAsu = Integer.parseInt(parts[1]);
        tracker.gsmBer = Integer.parseInt(parts[2]);
        tracker.cdmaDbm = Integer.parseInt(parts[3]);
        tracker.cdmaEcio = Integer.parseInt(parts[4]);
        tracker.evdoDbm = Integer.parseInt(parts[5]);
        tracker.evdoEcio = Integer.parseInt(parts[6]);
        tracker.evdoSnr = Integer.parseInt(parts[7]);
        if (length >= 13)
        {
          tracker.lteSs = Integer.parseInt(parts[8]);
          // The LTE values use the same MAX_VALUE to -1 mapping as the cell info callback, so both
          // writers of these fields agree on the unavailable marker.
          if (tracker.lteSs == Integer.MAX_VALUE) {
            tracker.lteSs = -1;
          }
          tracker.lteRsrp = Integer.parseInt(parts[9]);
          if (tracker.lteRsrp == Integer.MAX_VALUE) {
            tracker.lteRsrp = -1;
          }
          tracker.lteRsrq = Integer.parseInt(parts[10]);
          if (tracker.lteRsrq == Integer.MAX_VALUE) {
            tracker.lteRsrq = -1;
          }
          tracker.lteRssnr = Integer.parseInt(parts[11]);
          if (tracker.lteRssnr == Integer.MAX_VALUE) {
            tracker.lteRssnr = -1;
          }
          tracker.lteCqi = Integer.parseInt(parts[12]);
          if (tracker.lteCqi == Integer.MAX_VALUE) {
            tracker.lteCqi = -1;
          }
          if (length >= 14)
          {
            tracker.voiceType = parts[13];
            // Only exact matches set the flags; any other voice type clears both and is only
            // logged.
            tracker.voiceGsmLte = (tracker.voiceType.compareTo("gsm|lte") == 0);
            tracker.voiceCdma = (tracker.voiceType.compareTo("cdma") == 0);
            if ((!tracker.voiceGsmLte) && (!tracker.voiceCdma)) {
              CellTracker.logDebug("Voice Type " + tracker.voiceType);
            }
          }
        }
      }
      catch (Exception e)
      {
        // A parse failure midway leaves the earlier fields updated and the later ones at their
        // previous values.
        Log.e("SignalStrength", "PARSE ERROR" + e);
      }
    }
    // networkType comes from the last onDataConnectionStateChanged, so this flag stays at its
    // previous value until a connection callback has stored an LTE type.
    tracker.lteActive = tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;
    CellTracker.updateSignalView(tracker);
    CellTracker.updateEvdoView(tracker);
    CellTracker.updateCellView(tracker, false);
    if ((CellTracker.cellWriteEnabled) && (tracker.cellOut != null)) {
      CellTracker.recordCellRow(tracker, 2);
    }
    // Posts 3 on every signal update while on LTE, and 1 only once, on the first update after
    // leaving LTE; lteLast is updated afterwards to detect that edge.
    if (tracker.lteActive) {
      CellTracker.postPositionView(tracker, 3);
    } else if (tracker.lteLast) {
      CellTracker.postPositionView(tracker, 1);
    }
    tracker.lteLast = tracker.lteActive;
    if (tracker.centering) {
      tracker.centerOnTarget();
    }
  }

  @Override
  public void onCellInfoChanged(List<CellInfo> cellInfos)
  {
    // Does nothing below API 17 or when the list is null.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (cellInfos != null))
    {
      int size = cellInfos.size();
      // A size other than 1 is logged, but every entry is still processed, so when several LTE
      // entries arrive the last one's values remain on the tracker.
      if (size != 1) {
        Log.e("onCellInfoChanged", "size " + size);
      }
      for (CellInfo info : cellInfos)
      {
        if (info == null) {
          continue;
        }
        boolean registered = info.isRegistered();
        long timeStamp = info.getTimeStamp();
        // The reflective result is unboxed to int; any failure, including a null result, is logged
        // and the entry is still handled below.
        if (tracker.timeStampMethod != null)
        {
          try
          {
            int timeStampType = (Integer) tracker.timeStampMethod.invoke(info);
            StringBuilder builder = new StringBuilder("CellInfo timeStamp ").append(timeStamp).append(" TimeStampType ");
            String typeName;
            switch (timeStampType)
            {
            case 1:
              typeName = "antenna";
              break;
            case 2:
              typeName = "modem";
              break;
            case 3:
              typeName = "oem_ril";
              break;
            case 4:
              typeName = "java_ril";
              break;
            default:
              typeName = "unknown";
              break;
            }
            CellTracker.logDebug(builder.append(typeName).toString());
          }
          catch (Exception e)
          {
            CellTracker.logDebug("exception " + e);
          }
        }
        // An exact class comparison, so only CellInfoLte itself matches; every other entry reaches
        // the class log at the end of the loop.
        if (info.getClass() == CellInfoLte.class)
        {
          CellInfoLte lte = (CellInfoLte) info;
          CellIdentityLte cellIdentity = lte.getCellIdentity();
          tracker.mcc4g = cellIdentity.getMcc();
          if (tracker.mcc4g == Integer.MAX_VALUE) {
            tracker.mcc4g = -1;
          }
          tracker.mnc4g = cellIdentity.getMnc();
          if (tracker.mnc4g == Integer.MAX_VALUE) {
            tracker.mnc4g = -1;
          }
          tracker.lteTac = cellIdentity.getTac();
          if (tracker.lteTac == Integer.MAX_VALUE) {
            tracker.lteTac = -1;
          }
          tracker.lteCi = cellIdentity.getCi();
          if (tracker.lteCi == Integer.MAX_VALUE) {
            tracker.lteCi = -1;
          }
          tracker.ltePci = cellIdentity.getPci();
          if (tracker.ltePci == Integer.MAX_VALUE) {
            tracker.ltePci = -1;
          }
          Log.i("cellIdentityLte*", registered + " " + timeStamp + " ns MCC " + tracker.mcc4g + " MNC " + tracker.mnc4g + " TAC " + tracker.lteTac + " CI " + tracker.lteCi + " PCI " + tracker.ltePci);
          Log.i("cellIdentityLte*", cellIdentity.toString());
          CellTracker.updateNetworkView(tracker);
          CellSignalStrengthLte cellSignalStrength = lte.getCellSignalStrength();
          tracker.lteDbm = cellSignalStrength.getDbm();
          if (tracker.lteDbm == Integer.MAX_VALUE) {
            tracker.lteDbm = -1;
          }
          tracker.lteAsu = cellSignalStrength.getAsuLevel();
          tracker.lteLevel = cellSignalStrength.getLevel();
          // The timing advance here comes from the getter, while decodeSignalStrength stores a
          // separate lteTa parsed from the text.
          tracker.lteTimingAdvance = cellSignalStrength.getTimingAdvance();
          if (tracker.lteTimingAdvance == Integer.MAX_VALUE) {
            tracker.lteTimingAdvance = -1;
          }
          Log.i("cellSignalStrength*", "dBm " + tracker.lteDbm + " ASU " + tracker.lteAsu + " Level " + tracker.lteLevel + " TA " + tracker.lteTimingAdvance);
          // Overwrites lteSs, lteRsrp, lteRsrq, lteRssnr and lteCqi, which
          // onSignalStrengthsChanged also writes; whichever callback ran last decides their
          // values.
          decodeSignalStrength(cellSignalStrength.toString());
          Log.i("cellSignalStrength*", cellSignalStrength.toString());
          CellTracker.updateLteView(tracker);
          if ((CellTracker.cellWriteEnabled) && (tracker.cellOut != null)) {
            CellTracker.recordCellRow(tracker, 10);
          }
          // Skips the non-LTE class log below.
          continue;
        }
        CellTracker.logDebug("CellInfo is class " + String.valueOf(info.getClass()));
      }
    }
  }

  // Parses the key=value fields of a CellSignalStrengthLte description
  private void decodeSignalStrength(String str)
  {
    try
    {
      // Each space-separated token is matched by a fixed-length prefix, e.g. "rsrp=-95" gives -95.
      // A token shorter than a tested prefix makes substring throw, which ends the loop through
      // the catch; fields parsed before it keep their new values.
      for (String field : str.split(" "))
      {
        if ("ta=".equals(field.substring(0, 3)))
        {
          tracker.lteTa = Integer.parseInt(field.substring(3));
          if (tracker.lteTa == Integer.MAX_VALUE) {
            tracker.lteTa = -1;
          }
        }
        else if ("ss=".equals(field.substring(0, 3)))
        {
          tracker.lteSs = Integer.parseInt(field.substring(3));
          if (tracker.lteSs == Integer.MAX_VALUE) {
            tracker.lteSs = -1;
          }
        }
        else if ("cqi=".equals(field.substring(0, 4)))
        {
          tracker.lteCqi = Integer.parseInt(field.substring(4));
          if (tracker.lteCqi == Integer.MAX_VALUE) {
            tracker.lteCqi = -1;
          }
        }
        else if ("rsrp=".equals(field.substring(0, 5)))
        {
          tracker.lteRsrp = Integer.parseInt(field.substring(5));
          if (tracker.lteRsrp == Integer.MAX_VALUE) {
            tracker.lteRsrp = -1;
          }
        }
        else if ("rsrq=".equals(field.substring(0, 5)))
        {
          tracker.lteRsrq = Integer.parseInt(field.substring(5));
          if (tracker.lteRsrq == Integer.MAX_VALUE) {
            tracker.lteRsrq = -1;
          }
        }
        else if ("rssnr=".equals(field.substring(0, 6)))
        {
          tracker.lteRssnr = Integer.parseInt(field.substring(6));
          if (tracker.lteRssnr == Integer.MAX_VALUE) {
            tracker.lteRssnr = -1;
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.e("SignalStrengthLte", "PARSE ERROR" + e);
    }
    // Logs the current tracker values, including any that this text did not update.
    Log.i("decodeSignalStrength", "ss " + tracker.lteSs + " rsrp " + tracker.lteRsrp + " rsrq " + tracker.lteRsrq + " rssnr " + tracker.lteRssnr + " cqi " + tracker.lteCqi + " ta " + tracker.lteTa);
  }

  @Override
  public final void onDataActivity(int activity)
  {
    // -1 stays as the sound unless the data state is connected and debug logging is off.
    int sound = -1;
    String str;
    switch (activity)
    {
    // dataState is the value stored by the last connection callback, shown as a number in the
    // toast text.
    case TelephonyManager.DATA_ACTIVITY_NONE:
      str = "DATA_ACTIVITY_NONE " + tracker.dataState;
      // When connected with debug logging on, the text is logged and no sound is set. With logging
      // off, NONE uses sound 10 and IN, OUT and INOUT use 11.
      if (tracker.dataState == TelephonyManager.DATA_CONNECTED)
      {
        if (CellTracker.debugLogging)
          CellTracker.logDebug(str);
        else
        {
          if (CellTracker.debugLogging) {
            CellTracker.logDebug(str);
          }
          sound = 10;
        }
      }
      // A toast is shown for each of the four known activity values; unknown values do nothing.
      tracker.showToast(str, Toast.LENGTH_SHORT, sound);
      break;
    case TelephonyManager.DATA_ACTIVITY_IN:
      str = "DATA_ACTIVITY_IN " + tracker.dataState;
      if (tracker.dataState == TelephonyManager.DATA_CONNECTED)
      {
        if (CellTracker.debugLogging)
          CellTracker.logDebug(str);
        else
        {
          if (CellTracker.debugLogging) {
            CellTracker.logDebug(str);
          }
          sound = 11;
        }
      }
      tracker.showToast(str, Toast.LENGTH_SHORT, sound);
      break;
    case TelephonyManager.DATA_ACTIVITY_OUT:
      str = "DATA_ACTIVITY_OUT " + tracker.dataState;
      if (tracker.dataState == TelephonyManager.DATA_CONNECTED)
      {
        if (CellTracker.debugLogging)
          CellTracker.logDebug(str);
        else
        {
          if (CellTracker.debugLogging) {
            CellTracker.logDebug(str);
          }
          sound = 11;
        }
      }
      tracker.showToast(str, Toast.LENGTH_SHORT, sound);
      break;
    case TelephonyManager.DATA_ACTIVITY_INOUT:
      str = "DATA_ACTIVITY_INOUT " + tracker.dataState;
      if (tracker.dataState == TelephonyManager.DATA_CONNECTED)
      {
        if (CellTracker.debugLogging)
          CellTracker.logDebug(str);
        else
        {
          if (CellTracker.debugLogging) {
            CellTracker.logDebug(str);
          }
          sound = 11;
        }
      }
      tracker.showToast(str, Toast.LENGTH_SHORT, sound);
      break;
    default:
      break;
    }
  }

  @Override
  public final void onDataConnectionStateChanged(int state, int networkType)
  {
    super.onDataConnectionStateChanged(state, networkType);
    // Stores the network type and data state that onSignalStrengthsChanged and onDataActivity read
    // later.
    tracker.nowMillis = System.currentTimeMillis();
    tracker.lastNetMillis = tracker.nowMillis;
    tracker.networkType = networkType;
    tracker.dataState = state;
    String stateName = CellTracker.dataStateName(state);
    String text = "DATA " + stateName + " " + CellTracker.networkTypeName(networkType);
    int sound;
    // Sound -1 means none. Otherwise the value is picked from the state and network type, with 0
    // for any other pair; for example, connected on LTE gives 91 and disconnected on LTE gives 86.
    if (CellTracker.soundEnabled)
    {
      if (!CellTracker.soundEnabled)
      {
        sound = -1;
      }
      else if (state == TelephonyManager.DATA_CONNECTED)
      {
        switch (networkType)
        {
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
          sound = 6;
          break;
        case TelephonyManager.NETWORK_TYPE_1xRTT:
          sound = 3;
          break;
        case TelephonyManager.NETWORK_TYPE_LTE:
          sound = 91;
          break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
          sound = 90;
          break;
        default:
          sound = 0;
          break;
        }
      }
      else if (state == TelephonyManager.DATA_DISCONNECTED)
      {
        switch (networkType)
        {
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
          sound = 4;
          break;
        case TelephonyManager.NETWORK_TYPE_1xRTT:
          sound = 1;
          break;
        case TelephonyManager.NETWORK_TYPE_LTE:
          sound = 86;
          break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
          sound = 94;
          break;
        default:
          sound = 0;
          break;
        }
      }
      else
      {
        sound = 0;
      }
    }
    else
    {
      sound = -1;
    }

    tracker.showToast(text, Toast.LENGTH_LONG, sound);
    if (CellTracker.debugLogging) {
      CellTracker.logDebug(text);
    }
    // LTE signal fields are cleared when off LTE, before recordCellRow below, so stale LTE
    // readings are not recorded with a non-LTE network.
    if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE)
    {
      tracker.lteCqi = -1;
      tracker.lteRssnr = -1;
      tracker.lteRsrq = -1;
      tracker.lteRsrp = -1;
      tracker.lteSs = -1;
    }
    // Runs after the LTE fields are cleared, so a row for a non-LTE network carries -1 in them.
    if ((CellTracker.cellWriteEnabled) && (tracker.cellOut != null)) {
      CellTracker.recordCellRow(tracker, 3);
    }
    if (tracker.centering) {
      tracker.centerOnTarget();
    }
    // The counters change only while debug logging is on. Each is capped at 9, so a tenth LTE
    // connect leaves lteConnectCount at 9. States other than connected or disconnected leave them
    // alone, and any other network type resets all eight to 0.
    if (CellTracker.debugLogging)
      switch (tracker.networkType)
      {
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
          if (tracker.dataState == TelephonyManager.DATA_CONNECTED){
            if (tracker.evdoConnectCount < 9) tracker.evdoConnectCount++;
          }else if (tracker.dataState == TelephonyManager.DATA_DISCONNECTED){
           if (tracker.evdoDisconnectCount < 9) tracker.evdoDisconnectCount++;
          }break;
        case TelephonyManager.NETWORK_TYPE_1xRTT:
          if (tracker.dataState == TelephonyManager.DATA_CONNECTED){
            if (tracker.rttConnectCount < 9) tracker.rttConnectCount++;
          }else if (tracker.dataState == TelephonyManager.DATA_DISCONNECTED){
            if (tracker.rttDisconnectCount < 9) tracker.rttDisconnectCount++;
          }break;
        case TelephonyManager.NETWORK_TYPE_LTE:
          if (tracker.dataState == TelephonyManager.DATA_CONNECTED){
            if (tracker.lteConnectCount < 9) tracker.lteConnectCount++;
          }else if (tracker.dataState == TelephonyManager.DATA_DISCONNECTED){
            if (tracker.lteDisconnectCount < 9) tracker.lteDisconnectCount++;
          }break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
          if (tracker.dataState == TelephonyManager.DATA_CONNECTED){
            if (tracker.ehrpdConnectCount < 9) tracker.ehrpdConnectCount++;
          }else if (tracker.dataState == TelephonyManager.DATA_DISCONNECTED){
            if (tracker.ehrpdDisconnectCount < 9) tracker.ehrpdDisconnectCount++;
          }break;
        default:
          tracker.lteConnectCount = (tracker.ehrpdConnectCount = tracker.evdoConnectCount = tracker.rttConnectCount = 0);
          tracker.lteDisconnectCount = (tracker.ehrpdDisconnectCount = tracker.evdoDisconnectCount = tracker.rttDisconnectCount = 0);
          break;
      }
    // The three views are refreshed last so they show the stored network type, the cleared LTE
    // fields and the counters.
    CellTracker.updateEvdoView(tracker);
    CellTracker.updateNetworkView(tracker);
    CellTracker.updateLteView(tracker);
  }
}
