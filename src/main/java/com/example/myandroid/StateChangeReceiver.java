/*
 * Handles system broadcasts for the tracker, dispatching on the intent action. Battery-changed
 * extras are copied into tracker fields, shown, and checked against three limits. Reaching 9 %
 * charge or less, overheat health, or 55 °C unregisters the listeners, shows a toast and requests
 * exit with codes 7, 8 and 9; a battery-low broadcast does the same with code 6. Battery-okay
 * registers the listeners again. A connectivity change is logged, networking is restarted, and a
 * lookup of the current cell is requested. Airplane-mode changes are stored and announced.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.widget.Toast;

final class StateChangeReceiver
  extends BroadcastReceiver
{
  final CellTracker tracker;

  StateChangeReceiver(CellTracker tracker)
  {
    this.tracker = tracker;
  }
  
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    String tag = CellTracker.shortClassName(action);
    if (action.equals(Intent.ACTION_BATTERY_CHANGED))
    {
      this.tracker.batteryHealthCode = intent.getIntExtra("health", 0);
      this.tracker.powerSource = intent.getIntExtra("plugged", 0);
      this.tracker.batteryStatus = intent.getIntExtra("status", 0);
      this.tracker.batteryLevel = intent.getIntExtra("level", 0);
      this.tracker.batteryScale = intent.getIntExtra("scale", 0);
      if (this.tracker.batteryScale > 0) {
        // Multiplying before dividing keeps integer precision: level 45 with scale 200 gives 4500
        // / 200 = 22.
        this.tracker.batteryPercent = (100 * this.tracker.batteryLevel / this.tracker.batteryScale);
      } else if ((this.tracker.batteryLevel >= 0) && (this.tracker.batteryLevel <= 100)) {
        this.tracker.batteryPercent = this.tracker.batteryLevel;
      } else {
        this.tracker.batteryPercent = 50;
      }
      // The voltage extra is in millivolts, so 3912 becomes 3.912 V.
      this.tracker.batteryVoltage = (intent.getIntExtra("voltage", 0) / 1000.0F);
      // The temperature extra is in tenths of a degree Celsius, so 312 becomes 31.2.
      this.tracker.batteryTemp = (intent.getIntExtra("temperature", 0) / 10.0F);
      this.tracker.batteryTechnology = intent.getStringExtra("technology");
      if (CellTracker.debugLogging) {
        CellTracker.logDebug(tag + " " + this.tracker.batteryPercent + "% " + this.tracker.batteryVoltage + " V " + this.tracker.batteryTemp + " C " + this.tracker.batteryTechnology);
      }
      CellTracker.updateBatteryView(this.tracker);
      if (CellTracker.debugLogging) {
        CellTracker.logDebug(tag + " health: " + CellTracker.batteryHealthName(this.tracker.batteryHealthCode) + " status: " + CellTracker.batteryStatusName(this.tracker.batteryStatus) + " plugged: " + CellTracker.powerSourceName(this.tracker.powerSource));
      }
      // The three checks are independent, so one broadcast that meets several limits unregisters
      // and requests exit once for each of them.
      if (this.tracker.batteryPercent <= 9)
      {
        this.tracker.unregisterListeners();
        String message = "Battery low (" + this.tracker.batteryPercent + "% " + this.tracker.batteryVoltage + " V)";
        this.tracker.showToast(message, Toast.LENGTH_LONG, 0);
        CellTracker.requestExit(this.tracker, message, 7);
      }
      if (this.tracker.batteryHealthCode == BatteryManager.BATTERY_HEALTH_OVERHEAT)
      {
        this.tracker.unregisterListeners();
        String message = "Battery overheat (" + this.tracker.batteryTemp + " C)";
        this.tracker.showToast(message, Toast.LENGTH_LONG, 0);
        CellTracker.requestExit(this.tracker, message, 8);
      }
      if (this.tracker.batteryTemp >= 55.0F)
      {
        this.tracker.unregisterListeners();
        String message = "Battery too hot (" + this.tracker.batteryTemp + " C)";
        this.tracker.showToast(message, Toast.LENGTH_LONG, 0);
        CellTracker.requestExit(this.tracker, message, 9);
      }
      return;
    }
    if (action.equals(Intent.ACTION_BATTERY_LOW))
    {
      this.tracker.unregisterListeners();
      this.tracker.showToast("Battery low", Toast.LENGTH_LONG, 0);
      CellTracker.requestExit(this.tracker, "Battery low", 6);
      return;
    }
    if (action.equals(Intent.ACTION_BATTERY_OKAY))
    {
      this.tracker.showToast("Battery OKAY", Toast.LENGTH_LONG, 0);
      // Undoes the unregistering done by the low-battery paths.
      this.tracker.registerListeners();
      return;
    }
    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
    {
      // Missing extras default to false or null, and only the logs read them.
      boolean failover = intent.getBooleanExtra("isFailover", false);
      boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
      String reason = intent.getStringExtra("reason");
      String extraInfo = intent.getStringExtra("extraInfo");
      String summary = tag + " FailOver " + failover + " NoConnectivity " + noConnectivity;
      String details = summary + " ExtraReason " + reason + " ExtraExtra " + extraInfo;
      if (CellTracker.debugLogging) {
        CellTracker.logWarn(details);
      }
      NetworkInfo otherNetwork = intent.getParcelableExtra("otherNetwork");
      if (otherNetwork != null)
      {
        String otherText = CellTracker.shortClassName(action) + " Other network " + CellTracker.formatNetworkInfo(otherNetwork);
        if (CellTracker.debugLogging) {
          CellTracker.logWarn(otherText);
        }
      }
      // This is the active network at the moment of handling, which can differ from the one the
      // broadcast names.
      NetworkInfo activeNetwork = this.tracker.connectivity.getActiveNetworkInfo();
      String activeText = CellTracker.shortClassName(action) + " " + CellTracker.formatNetworkInfo(activeNetwork);
      if (CellTracker.debugLogging) {
        CellTracker.logWarn(activeText);
      }
      // The causing-network lookup runs only from API 17 on; a missing networkType extra falls
      // back to type 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
        int networkType = intent.getIntExtra("networkType", 0);
        NetworkInfo causingNetwork = this.tracker.connectivity.getNetworkInfo(networkType);
        String causeText = CellTracker.shortClassName(action) + " Action caused by " + CellTracker.formatNetworkInfo(causingNetwork);
        if (CellTracker.debugLogging) {
          CellTracker.logWarn(causeText);
        }
      }
      this.tracker.startNetworking();
      // GSM lookups pass MNC, LAC and CID with flag true; CDMA lookups pass SID, NID and BID with
      // flag false, both with the MCC first.
      if (this.tracker.isGsm)
      {
        CellTracker.requestMmapLookup(this.tracker, this.tracker.mcc, this.tracker.mnc, this.tracker.gsmLac, this.tracker.gsmCid, true);
        return;
      }
      CellTracker.requestMmapLookup(this.tracker, this.tracker.mcc, this.tracker.cdmaSid, this.tracker.cdmaNid, this.tracker.cdmaBid, false);
      return;
    }
    // Plug changes need no action here because the plugged extra of the battery-changed broadcast
    // already updates powerSource.
    if ((action.equals(Intent.ACTION_POWER_CONNECTED)) || (action.equals(Intent.ACTION_POWER_DISCONNECTED))) {
      return;
    }
    if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
    {
      // The state extra is true when airplane mode has been switched on.
      this.tracker.airplaneMode = intent.getBooleanExtra("state", false);
      String message = tag + " " + (this.tracker.airplaneMode ? "ON" : "OFF");
      this.tracker.showToast(message, Toast.LENGTH_LONG, 1);
      CellTracker.logInfo(message);
      return;
    }
    CellTracker.logWarn("onReceive: unknown broadcast action " + action);
  }
}
