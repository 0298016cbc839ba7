/*
 * Runs a map activity that tracks the phone's cell radio, data connection, battery and location,
 * shows each reading on its own text line, and logs rows to CSV files in a CellTracker folder on
 * external storage. Handler objects built with this instance (phone state, location, GPS status,
 * NMEA, broadcast, long-click and exit) are registered and unregistered here. The static methods
 * that take a CellTracker let those outside objects update views, write rows, post MMAP results
 * and request an exit. onResume loads the menu choices from preferences, opens the enabled files,
 * writes a marker row and registers everything. onPause writes a marker, unregisters and saves
 * preferences, and onDestroy and exitApp also close the files. Writes go through synchronized
 * methods that start a new file once a file passes 5000 rows.
 */
package com.example.myandroid;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Extends the Maps library's MapActivity, so isRouteDisplayed has to be overridden and the layout
 * has to supply the MapView that setupMapView looks up.
 */
public class CellTracker extends MapActivity  {

	/**
	 * Read from telephony in initialize and only written to the log.
	 */
	private String line1Number;

	/**
	 * Sector index as read by updateCellView: 0 adds blanks, 1 SW, 2 NW, 3 E, and any other value
	 * shows ER.
	 */
	int sector;
	int movingDir;
	int compassDir;
	int tiltDir;

	/**
	 * Battery readings shown by updateBatteryView; a powerSource of 0 means running on battery,
	 * and the AC and USB plug constants select other prefixes.
	 */
	int batteryStatus;
	float batteryVoltage;
	float batteryTemp;
	String batteryTechnology;
	int powerSource;
	int batteryHealthCode;
	int batteryLevel;
	int batteryScale;
	int batteryPercent;

	/**
	 * Each view indexes this with its own counter masked by & 3, so the index stays in 0 to 3 and
	 * wraps from the fourth character back to the first, even after the int counter overflows.
	 */
	static final String[] spinnerChars = { "|", "/", "-", "\\" };

	/**
	 * Starts true but onCreate sets it false on every creation; registerListeners also reads it to
	 * add data activity events to the phone listener mask.
	 */
	static boolean debugLogging = true;
	static boolean testMode = false;

	/**
	 * These write and sound switches are static, so they outlive one activity instance; onResume
	 * reloads them from preferences and the menu handlers toggle them.
	 */
	static boolean cellWriteEnabled = true;
	static boolean gpsWriteEnabled = true;
	static boolean nmeaWriteEnabled = true;
	static boolean soundEnabled = false;

	private int osSdkInt;
	private String osRelease;

	/**
	 * Filled in initialize from DisplayMetrics: inches per axis are pixels divided by dpi, e.g.
	 * 720 px at 320 dpi is 2.25 in, and the diagonal is the hypotenuse of the two axes.
	 */
	private int screenWidthPx;
	private int screenHeightPx;
	private float screenXdpi;
	private float screenYdpi;
	private float screenWidthIn;
	private float screenHeightIn;
	private float screenDiagonal;

	/**
	 * Names of the open CSV files, reused in log lines and in the toasts shown by saveFiles.
	 */
	private String cellFileName;
	private String gpsFileName;

	Menu optionsMenu;

	ActionBar actionBar;

	// result of the last MMAP lookup
	int mmapLatE6;
	int mmapLonE6;
	int mmapStatus;
	int mmapRange;

	/**
	 * IDs for the menu that fillMenu builds on devices below API 17; onOptionsItemSelected
	 * dispatches on them.
	 */
	final public int menuIdSave = 1;
	final public int menuIdExit = 2;

	final public int menuIdMapView = 3;
	final public int menuIdSatellite = 4;
	final public int menuIdAutoCenter = 5;
	final public int menuIdDontCenter = 6;
	final public int menuIdSmallStep = 7;
	final public int menuIdLargeStep = 8;
	final public int menuIdShortTime = 9;
	final public int menuIdLongTime = 10;
	final public int menuIdAirplane = 11;
	final public int menuIdVersion = 12;

	/**
	 * onResume, registerListeners and setGpsParams all recompute both thresholds from longTime and
	 * largeStep, so a value set elsewhere lasts only until one of those runs.
	 */
	private int gpsMinTime = 1000;		// milliseconds between GPS updates
	private float gpsMinDistance = 10.0f; // meters between GPS updates

	/**
	 * While true, turning auto centering on animates the map to mapCenter through centerOnTarget.
	 */
	boolean centering = true;

	TextView cellView = null;
	TextView signalView = null;

	TextView evdoView = null;

	TextView positionView = null;
	TextView satelliteView = null;
	private TextView baseView = null;

	private TextView mmapView = null;
	private TextView ipView = null;
	TextView batteryView = null;
	TextView networkView = null;
	TextView lteView = null;

	private SharedPreferences prefs = null;
	private TelephonyManager telephony = null;
	private boolean phoneListening = false;
	int phoneType = 0;
	private String networkOperator = "";
	String networkOperatorName = "";
	private String simOperator = "";
	private String simOperatorName = "";

	/**
	 * -1 until parseOperatorCodes reads a code; the SIM operator fills them first and the network
	 * operator then overwrites them.
	 */
	int mcc = -1;
	int mnc = -1;

	/**
	 * The SIM's MNC, copied in initialize before updateNetworkOperator replaces mnc with the
	 * network's value.
	 */
	int mncBackup = -1;
	boolean hasSim = false;

	boolean isGsm = false;

	boolean drawAccuracyRing = false;
	boolean clonedCell = false;
	boolean showBaseDetails = false;
	boolean lteActive = false;
	boolean evdoActive = false;

	private String phoneNumberUnused;

	/**
	 * CDMA system, network and base station ids shown by updateCellView and written to each CDMA
	 * row.
	 */
	int cdmaSid = 0;
	int cdmaNid = 0;
	int cdmaBid = 0;
	int prevCdmaSid = 0;
	int prevCdmaNid = 0;

	int prevCdmaBid = 0;
	int sectorChange = 0; // -1 left 0 level 1 right
	int lastSector = 0;
	int lastGsmLac = 0;
	int lastGsmCid = 0;
	boolean isVerizon = false;
	// base station position: raw units, then microdegrees
	int bsLat = 0;
	int bsLon = 0;
	/**
	 * Integer.MAX_VALUE in both raw fields means no base position is held; updatePositionView then
	 * leaves the base line blank, and writeCellRow writes -1,-1 when hasBase is set.
	 */
	int bsLatRaw = Integer.MAX_VALUE;
	int bsLonRaw = Integer.MAX_VALUE;

	/**
	 * Decoded base position in degrees; hasBase selects the BASE line with distance and direction
	 * in updatePositionView.
	 */
	double baseLat;
	double baseLon;
	boolean hasBase;

	/**
	 * cdmaEcio is kept in tenths of a dB, which is why the signal view divides it by 10.
	 */
	int cdmaDbm = 0;
	int cdmaEcio = 0;
	int gsmCid = 0;
	int gsmLac = 0;
	int gsmPsc = 0;
	int gsmDbm = 0;
	int gsmLevel = 0;
	int gsmAsu = 0;
	int gsmBer = 0;
	boolean gsmSignal = false;
	String voiceType = null;
	boolean voiceGsmLte = false;
	boolean voiceCdma = false;

	/**
	 * EvDo values shown by updateEvdoView and written to every row whatever the phone type.
	 */
	int evdoDbm = 0;
	int evdoEcio = 0;
	int evdoSnr = 0;

	boolean hasFix = false;

	boolean baseFound = false;
	boolean neighborFound = false;

	/**
	 * localIp comes from findLocalIp; extraIp is cleared in startNetworking and shown after the
	 * local address by updateIpLabel.
	 */
	private String localIp = null;
	String extraIp = null;
	String ipErrorText = "";

	boolean lteDetected = false;

	private boolean actionBarWanted = true;

	ConnectivityManager connectivity = null;

	/**
	 * A negative value in all three of lteTac, lteCi and ltePci makes the network and LTE views
	 * fall back to a 2G or 3G line.
	 */
	int mcc4g = 0;
	int mnc4g = 0;
	int lteTac = -1;
	int lteCi = -1;
	int ltePci = -1;

	int lteEarfcn = 0;
	int lteBandwidth = 0;
	int lteBand = 0;
	int lteTimingAdvance = 0;
	/**
	 * -1 means no reading; updateNetworkOperator resets these five when not on LTE, and
	 * writeCellRow writes them only while lteActive is true.
	 */
	int lteSs = -1;
	int lteRsrp = -1;
	int lteRsrq = -1;
	int lteRssnr = -1;
	int lteCqi = -1;

	int lteLevel = -1;
	int lteDbm = -1;
	int lteAsu = -1;
	int lteTa = -1;
	boolean lteLast = false;

	/**
	 * networkType holds a TelephonyManager network type, named by networkTypeName; dataState is
	 * compared with DATA_CONNECTED by the network and LTE views.
	 */
	int networkType = 0;
	int dataState = 0;
	String networkLocationType = null;

	String travelState = null;
	String networkLocationSource = null;
	LocationManager locationManager = null;

	private boolean gpsListening = false;
	/**
	 * Phone position in degrees; updatePositionView treats an exact 0 in either coordinate as no
	 * position and skips the distance.
	 */
	double phoneLat = 0.0;

	double phoneLon = 0.0;

	double phoneAltitude = 0.0;

	float accuracy = 0f;
	float velocity = 0f;

	float azimuth = 0;
	String locationProvider = "none";
	double prevLat = 0.0;
	double prevLon = 0.0;
	boolean wifiFix = false; // network fix from WiFi
	boolean lastFixGps = false; // previous fix was GPS
	int duplicateFixCount = 0; // near-duplicate GPS fixes in a row
	int shownZoomLevel = 0; // zoom level in force after the first fix
	boolean airplaneMode = false;

	/**
	 * Map position in microdegrees, divided by 1E06 for display in updateLocationView.
	 */
	int mapLatE6;
	int mapLonE6;

	/**
	 * Only added to the satellite log line as dR.
	 */
	double distanceR = 0.0;
	/**
	 * zoomLevel defaults to 16 when read from preferences or the saved bundle and is taken back
	 * from the map view when saving.
	 */
	int minZoomLevel = 0;

	int zoomLevel = 0;
	int maxZoomLevel = 0;

	boolean satelliteMode = true;

	private boolean largeStep = true; // small steps if false
	private boolean longTime = true;  // short time if false

	/**
	 * Each lastXMillis stays 0 until the first event of its kind, and writeCellRow writes an age
	 * of 0 in that case rather than the whole nowMillis.
	 */
	long nowMillis = 0L;
	long lastCellMillis = 0L;
	long lastSignalMillis = 0L;
	long lastNetMillis = 0L;
	long lastGpsMillis = 0L;

	/**
	 * wakeHeld pairs each acquire in registerListeners with one release in unregisterListeners.
	 */
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private boolean wakeHeld = false;
	/**
	 * Each flag records whether its listener is registered, so registerListeners and
	 * unregisterListeners can run repeatedly without adding or removing a listener twice.
	 */
	private boolean gpsStatusRegistered = false;
	private boolean nmeaRegistered = false;
	private File externalDir = null;
	private File appDir = null;
	FileOutputStream cellOut = null;
	FileOutputStream gpsOut = null;

	/**
	 * The row ids keep counting across file rotations; cellRows and gpsRows are reset by
	 * openCellFile and openGpsFile and drive the 5000-row rotation.
	 */
	private int cellRowId = 0;
	int cellRows = 0;
	private int gpsRowId = 0;
	private int gpsRows = 0;

	/**
	 * One spinner counter per text view, advanced each time that view is redrawn.
	 */
	int spinCell = 0;
	int spinSignal = 0;
	int spinEvdo = 0;
	int spinPosition = 0;
	int spinBattery = 0;
	private int spinBase = 0;
	int spinSatellite = 0;
	private int spinMmap = 0;
	int spinNetwork = 0;
	int spinLte = 0;
	private int spinIp = 0;

	int timeToFirstFix = -1;
	int satCountUsed = 0;
	int satCountVisible = 0;
	int shownSatUsed = 0;
	int shownSatVisible = 0;

	int gpsEventCount = 0;
	int nmeaCount = 0;

	/**
	 * Set while a write is in progress; a nested call that finds one set logs an error and returns
	 * without writing.
	 */
	private boolean cellWriting = false;
	private boolean gpsWriting = false;

	MapView mapView = null;

	MapController mapController = null;
	MyLocationOverlay myLocationOverlay = null;
	private boolean overlayEnabled = false;
	/**
	 * Target for centerOnTarget; stays null until assigned, and centering does nothing while it is
	 * null.
	 */
	GeoPoint mapCenter = null;

	/**
	 * cellText and positionText cache the last built text so unchanged updates only advance the
	 * spinner; signalLabel and positionLabel carry a label to the next view update.
	 */
	String cellText = "";
	String signalLabel = "";
	String positionLabel = "";

	String positionText = "";

	/**
	 * latFormat gives five decimals, e.g. 40.123456 shows as 40.12346; mncFormat pads to three
	 * digits, so 4 shows as 004.
	 */
	DecimalFormat latFormat = new DecimalFormat("##0.00000");
	DecimalFormat lonFormat = new DecimalFormat("###0.00000");
	DecimalFormat velocityFormat = new DecimalFormat("#0.00");
	DecimalFormat mccFormat = new DecimalFormat("##0");
	DecimalFormat mncFormat = new DecimalFormat("000");

	/**
	 * handler is created in onCreate; timeStampMethod is set in initialize only when the
	 * reflection lookup succeeds.
	 */
	Handler handler = null;
	private ToneGenerator tone = null;
	Method timeStampMethod = null;

	// connects and disconnects per network type, shown in the EvDo label when debugging
	int evdoDisconnectCount = 0;
	int rttDisconnectCount = 0;
	int lteDisconnectCount = 0;
	int ehrpdDisconnectCount = 0;
	int evdoConnectCount = 0;
	int rttConnectCount = 0;
	int lteConnectCount = 0;
	int ehrpdConnectCount = 0;

	/**
	 * Attached to the first text line in initialize on API 11 and above.
	 */
	private View.OnLongClickListener longClickListener = new LongClickListener(this);

	// cosine of the latitude, computed once
	private double cosLat = 0.0;

	/**
	 * Built once at field initialization with this instance and reused across every register and
	 * unregister cycle.
	 */
	private BroadcastReceiver mainReceiver = new StateChangeReceiver(this);
	private PhoneStateListener phoneListener = new CellStateListener(this);
	private LocationListener locListener = new LocationUpdateListener(this);
	private GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);
	private GpsStatus.NmeaListener nmeaListener = new NmeaSentenceListener(this);
	private Runnable exitRunnable = new ExitTask(this);

	// MMAP request parameters
	int mmapHeader = 21;
	/**
	 * Header and request code are written into each MMAP request and compared with the reply;
	 * writeMmapRequest overwrites the radio type with 3 for GSM and 4 otherwise.
	 */
	int mmapRequestCode = 27;
	int mmapRadioType = 4;
	String mmapUrl = "http://www.google.com/glm/mmap";

	/**
	 * Small static resetters that set one counter on the given tracker back to 0.
	 */
	static void resetPositionSpinner(CellTracker tracker) {
		tracker.spinPosition = 0;
	}

	static void resetGpsEventCount(CellTracker tracker) {
		tracker.gpsEventCount = 0;
	}

	static void resetNmeaCount(CellTracker tracker) {
		tracker.nmeaCount = 0;
	}

	/**
	 * Restores menu choices from the saved bundle when recreated, then sets the layout, opens
	 * preferences and creates the handler before initialize, which needs the views. onResume
	 * reloads the same fields from preferences, so bundle values last only until then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// restore saved state -----------------------------------------------
		debugLogging = false;

		if (savedInstanceState != null) {
			zoomLevel = savedInstanceState.getInt("Zoom", 16);
			satelliteMode = savedInstanceState.getBoolean("Satellite", true);
			centering = savedInstanceState.getBoolean("Centering", true);
			longTime = savedInstanceState.getBoolean("LongTime", true);
			largeStep = savedInstanceState.getBoolean("LargeStep", true);
			cellWriteEnabled = savedInstanceState.getBoolean("CellWrite", true);
			gpsWriteEnabled = savedInstanceState.getBoolean("GpsWrite", true);
			nmeaWriteEnabled = savedInstanceState.getBoolean("NmeaWrite", true);
			soundEnabled = savedInstanceState.getBoolean("Sound", false);
			gpsMinTime = longTime ? 10000 : 1000; // 10 or 1 seconds -- change times
			gpsMinDistance = largeStep ? 100f : 10f; // 100 or 10 meters -- change
			// thresholds
			if (debugLogging) {
				Log.e("CellTracker", describeState("recoverInstanceState"));
			}

		}
		// Must come before initialize, whose findViewById calls return null without the layout.
		setContentView(R.layout.main);

		prefs = getPreferences(MODE_PRIVATE);

		handler = new Handler();

		initialize();
	}


	/**
	 * Binds the eleven text views, fetches each system service only if not already held, reads SIM
	 * codes and device details, then refreshes the operator, starts the IP lookup and builds the
	 * map view.
	 */
	private void initialize() {

		if (debugLogging) {
			Log.d("CellTracker", "in [initialize()]...");
		}

		cellView = (TextView) findViewById(R.id.txt_message_1);
		signalView = (TextView) findViewById(R.id.txt_message_2);

		evdoView = (TextView) findViewById(R.id.txt_message_3);
		positionView = (TextView) findViewById(R.id.txt_message_4);

		satelliteView = (TextView) findViewById(R.id.txt_message_5);
		baseView = (TextView) findViewById(R.id.txt_message_6);

		mmapView = (TextView) findViewById(R.id.txt_message_7);


		ipView = (TextView) findViewById(R.id.txt_message_8);
		batteryView = (TextView) findViewById(R.id.txt_message_9);
		networkView = (TextView) findViewById(R.id.txt_message_10);
		lteView = (TextView) findViewById(R.id.txt_message_11);

		if (telephony == null) {
			telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		if (connectivity == null) {
			connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		}

		// The wake lock is only created here; registerListeners acquires it and
		// unregisterListeners releases it.
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "CellTracker");
		}


		// The SIM, build and screen details below are read only when the telephony service was
		// obtained.
		if (telephony != null) {
			phoneType = telephony.getPhoneType();
			isGsm = (phoneType == TelephonyManager.PHONE_TYPE_GSM);

			simOperator = telephony.getSimOperator();

			simOperatorName = telephony.getSimOperatorName();
			if (debugLogging) {
				Log.d("CellTracker",
						"SimOperator: " + simOperator + " SimOperatorName: " + simOperatorName);
			}

			// parseOperatorCodes writes straight into mcc and mnc, so the SIM's MNC is copied out
			// before updateNetworkOperator replaces it.
			parseOperatorCodes(simOperator);
			mncBackup = mnc;

			if (debugLogging) {
				Log.d("CellTracker",
						"SIM PhoneType: " + phoneTypeName(phoneType) + " MCC+MNC " + mcc + ":"
								+ mnc);
			}



			osSdkInt = Build.VERSION.SDK_INT;
			osRelease = Build.VERSION.RELEASE;
			if (debugLogging) {
				Log.i("CellTracker", "API: " + osSdkInt + " Android: " + osRelease);
			}
			if (debugLogging) {
				Log.i("CellTracker", "Model: " + android.os.Build.MODEL + " device: "
						+ android.os.Build.DEVICE + " product:" + android.os.Build.PRODUCT
						+ " board: " + android.os.Build.BOARD);
			}
			if (debugLogging) {
				Log.i("CellTracker", "Brand: " + android.os.Build.BRAND + " display: "
						+ android.os.Build.DISPLAY + " fingerprint: " + android.os.Build.FINGERPRINT
						+ " host: " + android.os.Build.HOST);
			}
			// Get phone line number.
			line1Number = telephony.getLine1Number();
			if (debugLogging) {
				Log.i("CellTracker", "Phone Number: " + line1Number);
			}

			// Get screen size details
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			screenWidthPx = metrics.widthPixels;
			screenHeightPx = metrics.heightPixels;

			screenXdpi = metrics.xdpi;
			screenYdpi = metrics.ydpi;

			// Example: 720 x 1280 px at 320 dpi gives 2.25 x 4.0 in and a diagonal of sqrt(5.0625
			// + 16) ≈ 4.59 in.
			screenWidthIn = screenWidthPx / screenXdpi;
			screenHeightIn = screenHeightPx / screenYdpi;
			screenDiagonal = (float)Math.sqrt( screenWidthIn * screenWidthIn + screenHeightIn * screenHeightIn);


			if (debugLogging) {
				Log.i("CellTracker",
						"Screen  " + screenWidthPx + " x " + screenHeightPx
						+ " (" + screenXdpi
						+ " x " + screenYdpi + " dpi) ("
						+ screenWidthIn + "\" x "
						+ screenHeightIn + "\" -> " + screenDiagonal
						+ "\")");
			}


		}

		// Order matters: updateNetworkOperator writes to baseView and startNetworking to ipView,
		// both bound above, and setupMapView must run before registerListeners enables the
		// overlay.
		logNetworkInfo();
		updateNetworkOperator();
		startNetworking();

		setupMapView();

		// label long press ----------------------------------------------------
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (actionBarWanted) {
				actionBar = getActionBar();
				actionBar.setDisplayShowTitleEnabled(false); // avoid redundant title label
			}
			findViewById(R.id.txt_message_1).setOnLongClickListener(longClickListener);
		}

		// Looks up CellInfo.getTimeStampType by reflection; when the class or method is absent the
		// exception is logged and timeStampMethod stays null.
		try {
			Class<?> cls = Class.forName("android.telephony.CellInfo");
			timeStampMethod = cls.getMethod("getTimeStampType");
			Log.i("CellTracker", "getMethod success " + timeStampMethod );

		}catch(Exception e) {


			Log.e("CellTracker", "Exception " + e );

		}

	}




	/**
	 * Logs each touch at verbose level on API 11 and above, then passes the event on unchanged so
	 * map gestures still work.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.v("TOUCH SCREEN", "touch at x " + ev.getX() + " y " + ev.getY() + " t "
					+ ev.getEventTime());
		}
		return super.dispatchTouchEvent(ev);

	}


	/**
	 * Required by MapActivity; no route is drawn.
	 */
	@Override
	public boolean isRouteDisplayed() {

		return false;
	}

	/**
	 * Reports that the location is shown, which the MyLocationOverlay added in setupMapView does.
	 */
	@Override
	public boolean isLocationDisplayed() {

		return true;
	}

	/**
	 * Formats the current time as year, month, day, underscore, hour, minute, second, so file
	 * names sort in time order.
	 */
	private static String fileTimestamp() {

		return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
	}

	/**
	 * Returns the CellTracker folder under the external storage root, creating it with any
	 * parents; mkdirs returns false when the folder already exists, so only a fresh creation is
	 * logged.
	 */
	private File getAppDataDir() {

		if (externalDir == null) {
			externalDir = Environment.getExternalStorageDirectory();
		}
		String dirName = externalDir.getAbsolutePath() + "/CellTracker";
		File dirIo = new File(dirName);

		if (dirIo.mkdirs()) {
			Log.i("CellTracker", "Made new directory " + dirName);
		}

		return dirIo;
	}

	/**
	 * Opens a new timestamped CSV only when none is open; if the open fails cellOut stays null and
	 * every later write is skipped. The header follows the column layout writeCellRow appends.
	 */
	private void openCellFile() {

		if (cellOut == null) {
			if (debugLogging) {
				Log.d("CellTracker", "in [setupCellFile()]...");
			}
			cellFileName = "cell_data_" + fileTimestamp() + ".csv";

			if (appDir == null) {
				appDir = getAppDataDir();
			}
			File file = new File(appDir, cellFileName);

			try {
				cellOut = new FileOutputStream(file);
				if (debugLogging) {
					Log.d("CellTracker", "Opened: " + appDir + "/" + cellFileName);
				}
			} catch (IOException e) {
				cellOut = null;
				Log.e("CellTracker", "File open failed: e " + e);
			}
			// Reset even when the open failed; the header line is written through writeCellText
			// and is never counted as a row.
			cellRows = 0;
			if (cellWriteEnabled && (cellOut != null)) {

				StringBuilder builder = new StringBuilder(256);
				builder.append("id,source,mUTC");
				// The cell and signal columns depend on phoneType, matching the three branches in
				// writeCellRow; any other type gets ??? placeholders.
				switch (phoneType) {
				case (TelephonyManager.PHONE_TYPE_GSM):
					builder.append(",c_dt,CID,LAC,PSC,Cdma_Lat,Cdma_Lon");
					builder.append(",s_dt,gsmSignalStrength,gsmBitErrorRate");
					break;

				case (TelephonyManager.PHONE_TYPE_CDMA):
					builder.append(",c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon");
					builder.append(",s_dt,CDMA_dBm,CDMA_ECIO");
					break;
				default:
					builder.append(",c_dt,???,???,???,???,???");
					builder.append(",s_dt,???,???");
					break;

				}

				builder.append(",EvDo_dBm,EvDo_SNR,EvDo_ECIO");

				builder.append(",mSS,mRSRP,mRSRQ,mRSSNR,mCQI");
				builder.append(",n_dt,NetworkType");
				builder.append(",g_dt");

				builder.append(",Provider,Phone_Lat,Phone_Lon,Phone_Alt");
				builder.append(",Accuracy,Speed,Bearing");
				builder.append(",UsedSats,TrackedSats");
				builder.append(",TAC,CI,PCI");

				builder.append("\n");
				writeCellText(builder.toString());
			}
		}
	}

	/**
	 * Works like openCellFile but writes no header; the one file receives both GPS status text and
	 * NMEA sentences.
	 */
	private void openGpsFile() {

		if (gpsOut == null) {
			if (debugLogging) {
				Log.d("CellTracker", "in [setupGpsNmeaFile()]...");
			}
			gpsFileName = "gps_data_" + fileTimestamp() + ".csv";
			if (appDir == null) {
				appDir = getAppDataDir();
			}
			File file = new File(appDir, gpsFileName);
			try {
				gpsOut = new FileOutputStream(file);
				if (debugLogging) {
					Log.d("CellTracker", "Opened: " + appDir + "/" + gpsFileName);
				}
			} catch (IOException e) {
				gpsOut = null;
				Log.e("CellTracker", "File open failed: e " + e);
			}
			gpsRows = 0;
		}
	}

	/**
	 * cellOut is cleared only after a successful close; if close throws, the stream stays
	 * assigned.
	 */
	private void closeCellFile() {

		if (cellOut != null) {
			try {
				cellOut.close();
				if (debugLogging) {
					Log.d("CellTracker", "Closed: " + appDir + "/" + cellFileName + " with "
							+ cellRows + " rows");
				}
				cellOut = null;
			} catch (IOException e) {
				Log.e("CellTracker", "File close failed: e " + e);
			}
		}
	}

	private void closeGpsFile() {

		if (gpsOut != null) {
			try {
				gpsOut.close();
				if (debugLogging) {
					Log.d("CellTracker", "Closed: " + appDir + "/" + gpsFileName + " with " + gpsRows
							+ " rows");
				}
				gpsOut = null;
			} catch (IOException e) {
				Log.e("CellTracker", "File close failed: e " + e);
			}

		}
	}



	/**
	 * Mean Earth radius in meters used by distanceMeters.
	 */
	private static final double EARTH_RADIUS = 6371007.0;

	private static double toRadians(double degrees) {

		return Math.PI * degrees / 180.0;
	}

	// distance in meters between two lat-lon pairs
	final double distanceMeters(double lat1, double lon1, double lat2, double lon2) {

		// Equirectangular approximation: the longitude difference is scaled by the cosine of the
		// mean latitude and the degree distance turned into meters. cosLat is computed on the
		// first call and reused for every later pair. Example at latitude 45, cosLat ≈ 0.7071: a
		// 0.01 degree step north gives 0.01 × π/180 × 6371007 ≈ 1112 m, and a 0.01 degree step
		// east ≈ 786 m.
		if (cosLat == 0.0) {
			cosLat = Math.cos(toRadians(lat1 + lat2) / 2.0); // once for perf
		}

		double dLat = (lat2 - lat1);
		double dLon = (lon2 - lon1) * cosLat;

		return toRadians(Math.sqrt(dLat * dLat + dLon * dLon)) * EARTH_RADIUS;
	}


	/**
	 * Reads the operator the phone is registered with, overwrites mcc and mnc from it, records the
	 * network type, clears LTE quality values off LTE, then shows the MCC:MNC line. The name
	 * Searching for Service raises a long toast with tone type 2.
	 */
	final void updateNetworkOperator() {

		// Network details of operator which phone was last registered with
		networkOperator = telephony.getNetworkOperator();
		networkOperatorName = telephony.getNetworkOperatorName();


		if (networkOperatorName.equals("Searching for Service")) {
			showToast(networkOperatorName, Toast.LENGTH_LONG, 2);
		}
		if (debugLogging) {
			Log.d("CellTracker", "NetworkOperator: " + networkOperator + " NetworkOperatorName: "
					+ networkOperatorName);
		}

		parseOperatorCodes(networkOperator);
		// sets: mcc, mnc

		if (debugLogging) {
			Log.d("CellTracker",
					"Network PhoneType: " + phoneTypeName(phoneType) + " MCC+MNC " + mcc + ":" + mnc);
		}


		networkType = telephony.getNetworkType();
		if (debugLogging) {
			Log.i("CellTracker", "DATA: " + networkTypeName(networkType));
		}

		// reset LTE values if not on LTE
		if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {

			// -1 marks these quality values as unavailable; the LTE ids lteTac, lteCi and ltePci
			// are left untouched.
			lteCqi = -1;
			lteRssnr = -1;
			lteRsrq = -1;
			lteRsrp = -1;
			lteSs = -1;

		}

		// Mode 1 shows the codes, e.g. mcc 310 and mnc 4 appear as MCC:MNC 310:004 followed by the
		// operator name.
		updatePositionView(1);
	}


	/**
	 * The first three characters become MCC and characters four to six MNC; a field is left
	 * unchanged when the string is too short. Example: 310004 gives 310 and 4, while 31026 sets
	 * MCC 310 and keeps the old MNC. A non-numeric part is logged, and a null string throws before
	 * the try.
	 */
	private void parseOperatorCodes(String operator) {

		int n = operator.length();
		try {
			if (n >= 3) {
				mcc = Integer.parseInt(operator.substring(0, 3));
			}
			if (n >= 6) {
				mnc = Integer.parseInt(operator.substring(3, 6));
			}
		} catch (Exception e) {
			Log.e("parseOperator", "PARSE ERROR" + e);

		}
	}


	/**
	 * Only logs: the active network, or an error when there is none, followed by every network the
	 * connectivity service knows.
	 */
	private void logNetworkInfo() {

		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info == null) {
				Log.e("CellTracker", "netInfo is null");
			} else {
				if (debugLogging) {
					Log.i("CellTracker", "netInfo " + describeNetwork(info));
				}
			}
			NetworkInfo[] infos = connectivity.getAllNetworkInfo();
			for (NetworkInfo netInfo : infos) {
				if (debugLogging) {
					Log.i("CellTracker", "netInfo " + describeNetwork(netInfo));
				}
			}
		}
	}

	/**
	 * Finds and shows a local address synchronously, then clears extraIp and runs
	 * ExternalIpFetcher on a new thread, so that lookup happens off the UI thread.
	 */
	final void startNetworking() {

		localIp = findLocalIp();
		if (localIp != null) {
			Log.i("CellTracker", "Local IP " + localIp);
		}
		if (localIp != null) {
			updateIpLabel();
		}
		extraIp = null;

		ExternalIpFetcher task = new ExternalIpFetcher(this);
		Thread tt = new Thread(task);
		tt.start();


	}

	/**
	 * Static access to describeNetwork for other classes.
	 */
	static String formatNetworkInfo(NetworkInfo info) {
		return describeNetwork(info);
	}

	/**
	 * Gives no connection for null, otherwise type name and number, subtype name and number, then
	 * the available and connected flags, e.g. NetType: mobile (0)  LTE (13) true true.
	 */
	private static String describeNetwork(NetworkInfo info) {

		String ret = null;
		if (info == null) {
			ret = "no connection";
		} else {
			int t = info.getType();
			String name = info.getTypeName();
			int subType = info.getSubtype();
			ret = "NetType: " + name + " (" + t + ")  " + info.getSubtypeName() + " (" + subType
					+ ") " + info.isAvailable() + " " + info.isConnected();
		}
		return ret;
	}

	@Override
	public void onStart() {

		super.onStart();
		if (debugLogging) {
			Log.d("CellTracker", "in [onStart()]...");
		}
	}

	/**
	 * Reloads every menu choice from preferences, where LongTime, LargeStep and NmeaWrite default
	 * to false, opens the enabled files, writes marker row 19, then registers listeners and the
	 * broadcast receiver. The files are opened first so the marker row has somewhere to go.
	 */
	@Override
	public void onResume() {

		super.onResume();
		if (debugLogging) {
			Log.d("CellTracker", "in [onResume()]...");
		}
		if (prefs == null) {
			prefs = getPreferences(MODE_PRIVATE);
		}
		zoomLevel = prefs.getInt("Zoom", 16);
		satelliteMode = prefs.getBoolean("Satellite", true);
		centering = prefs.getBoolean("Centering", true);
		longTime = prefs.getBoolean("LongTime", false);
		largeStep = prefs.getBoolean("LargeStep", false);
		cellWriteEnabled = prefs.getBoolean("CellWrite", true);
		gpsWriteEnabled = prefs.getBoolean("GpsWrite", true);
		nmeaWriteEnabled = prefs.getBoolean("NmeaWrite", false);
		soundEnabled = prefs.getBoolean("Sound", false);

		gpsMinTime = longTime ? 10000 : 1000; // 10 or 1 seconds -- change times
		gpsMinDistance = largeStep ? 100f : 10f; // 100 or 10 meters -- change
		if (debugLogging) {
			Log.w("CellTracker", describeState("restoreState"));
		}



		if (soundEnabled && (tone == null)) {
			tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		}

		if (cellWriteEnabled && (cellOut == null)) {
			openCellFile();
		}
		if ((gpsWriteEnabled || nmeaWriteEnabled) && (gpsOut == null)) {
			openGpsFile();
		}

		if (cellWriteEnabled && (cellOut != null)) {
			writeCellRow(19);
		}

		registerListeners();


		// catch battery state change events
		registerReceiver(mainReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The one receiver is registered once per action; the single unregisterReceiver call in
		// onPause removes all of these registrations together.
		registerReceiver(mainReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
		registerReceiver(mainReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
		registerReceiver(mainReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		registerReceiver(mainReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		registerReceiver(mainReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		registerReceiver(mainReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Can be called repeatedly: each registration is guarded by its flag, so the GPS and NMEA menu
	 * handlers call it to add their listener without doubling the others. The phone mask gains
	 * data activity only while debug logging, and cell info from API 17.
	 */
	final void registerListeners() {
		int mask = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
				| PhoneStateListener.LISTEN_CELL_LOCATION
				| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
		if (debugLogging) {
			mask |= PhoneStateListener.LISTEN_DATA_ACTIVITY;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			mask |= PhoneStateListener.LISTEN_CELL_INFO;
		}


		if (telephony != null && (!phoneListening)) {
			telephony.listen(phoneListener, mask);
			phoneListening = true;
		}

		// gps setup ------------------------------------------------------------------------
		if (locationManager != null && (!gpsListening)) {
			// Both providers feed the same locListener with the same time and distance thresholds.
			gpsMinTime = longTime ? 10000 : 1000; // 10 or 1 seconds -- change times
			gpsMinDistance = largeStep ? 100 : 10; // 100 or 10 meters -- change
			// thresholds

			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsMinTime, gpsMinDistance,
					locListener);

			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsMinTime, gpsMinDistance,
					locListener);

			gpsListening = true;
		}


		if (locationManager != null) {
			if (gpsWriteEnabled && (!gpsStatusRegistered)) {
				locationManager.addGpsStatusListener(gpsStatusListener);
				gpsStatusRegistered = true;
			}
			if (nmeaWriteEnabled && (!nmeaRegistered)) {
				locationManager.addNmeaListener(nmeaListener);
				nmeaRegistered = true;
			}
		}

		// Keeps the screen on, dimmed, while listening, and wakes it when acquired.
		if (wakeLock != null && (!wakeHeld)) {
			wakeLock.acquire();
			wakeHeld = true;
		}

		// Only a disabled overlay is started, so repeated calls do not enable it twice.
		if (myLocationOverlay != null && (!overlayEnabled)) {
			startupOverlay();
		}
	}

	/**
	 * One log line with every persisted setting, tagged by the action name.
	 */
	private String describeState(String action) {

		return (action + ":  zoom " + zoomLevel + " Satellite " + satelliteMode + " Center "
				+ centering + " LongTime " + longTime + " LargeStep " + largeStep + " CellWrite "
				+ cellWriteEnabled + " GpsWrite " + gpsWriteEnabled + " NmeaWrite "
				+ nmeaWriteEnabled + " Sound " + soundEnabled);

	}

	/**
	 * Takes zoom and satellite mode back from the map view before storing, so zoom gestures are
	 * kept; commit writes synchronously. Needs mapView, set during onCreate.
	 */
	private void savePreferences() {


		if (prefs == null) {
			prefs = getPreferences(MODE_PRIVATE);
		}
		SharedPreferences.Editor ed = prefs.edit();

		zoomLevel = mapView.getZoomLevel();
		ed.putInt("Zoom", zoomLevel);
		satelliteMode = mapView.isSatellite();
		ed.putBoolean("Satellite", satelliteMode);
		ed.putBoolean("Centering", centering);
		ed.putBoolean("LongTime", longTime);
		ed.putBoolean("LargeStep", largeStep);
		ed.putBoolean("CellWrite", cellWriteEnabled);
		ed.putBoolean("GpsWrite", gpsWriteEnabled);
		ed.putBoolean("NmeaWrite", nmeaWriteEnabled);
		ed.putBoolean("Sound", soundEnabled);
		ed.commit();
		if (debugLogging) {
			Log.w("CellTracker", describeState("saveState"));
		}
	}

	/**
	 * Uses the same keys as the preferences, which onCreate reads back from the bundle.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		zoomLevel = mapView.getZoomLevel();
		savedInstanceState.putInt("Zoom", zoomLevel);
		savedInstanceState.putBoolean("Satellite", satelliteMode);
		savedInstanceState.putBoolean("Centering", centering);
		savedInstanceState.putBoolean("LongTime", longTime);
		savedInstanceState.putBoolean("LargeStep", largeStep);
		savedInstanceState.putBoolean("CellWrite", cellWriteEnabled);
		savedInstanceState.putBoolean("GpsWrite", gpsWriteEnabled);
		savedInstanceState.putBoolean("NmeaWrite", nmeaWriteEnabled);
		savedInstanceState.putBoolean("Sound", soundEnabled);

		if (debugLogging) {
			Log.e("CellTracker", "in [onSaveInstanceState()]...");
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		if (debugLogging) {
			Log.w("CellTracker", "in [onBackPressed()]...");
		}



	}



	@Override
	public void onRestart() {

		super.onRestart();
		if (debugLogging) {
			Log.w("CellTracker", "in [onRestart()]...");
		}
	}

	/**
	 * Marker row 20 is written before listeners are removed and preferences saved; the files stay
	 * open across a pause.
	 */
	@Override
	public void onPause() {

		super.onPause();
		if (debugLogging) {
			Log.d("CellTracker", "in [onPause()]...");
		}
		if (cellWriteEnabled && (cellOut != null)) {
			writeCellRow(20);
		}
		unregisterListeners();
		// Balances the registrations made in onResume, which runs again before the next pause.
		unregisterReceiver(mainReceiver);

		savePreferences();

	}

	@Override
	public void onStop() {

		super.onStop();
		if (debugLogging) {
			Log.w("CellTracker", "in [onStop()]...");
		}

	}

	/**
	 * Writes marker row 21 and closes both files; unregisterListeners skips anything its flags
	 * show is already removed.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		if (debugLogging) {
			Log.d("CellTracker", "in [onDestroy()]...");
		}
		if (cellWriteEnabled && (cellOut != null)) {
			writeCellRow(21);
		}
		if (cellOut != null) {
			closeCellFile();
		}
		if (gpsOut != null) {
			closeGpsFile();
		}
		unregisterListeners();
		savePreferences();
		if (debugLogging) {
			Log.i("CellTracker", "******************************************** onDestroy");
		}

	}

	/**
	 * Mirrors registerListeners step by step, clearing each flag; it also turns off the location
	 * overlay and leaves the map disabled and not clickable until startupOverlay runs.
	 */
	final void unregisterListeners() {

		if (telephony != null && phoneListening) {
			telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListening = false;
		}
		if (locationManager != null && gpsListening) {
			locationManager.removeUpdates(locListener);

			locationManager.removeUpdates(locListener);
			gpsListening = false;
		}

		if (locationManager != null) {
			if (gpsStatusRegistered) {
				locationManager.removeGpsStatusListener(gpsStatusListener);
				gpsStatusRegistered = false;
			}
			if (nmeaRegistered) {
				locationManager.removeNmeaListener(nmeaListener);
				nmeaRegistered = false;
			}
		}

		if (wakeLock != null && wakeHeld) {
			wakeHeld = false;
			wakeLock.release();
		}

		if (myLocationOverlay != null && overlayEnabled) {
			overlayEnabled = false;
			myLocationOverlay.disableMyLocation();
			mapView.setEnabled(false);
			mapView.setClickable(false);
		}
	}

	/**
	 * Animates only when the target differs from the map's current center, and does nothing before
	 * the controller or a target exists.
	 */
	final void centerOnTarget() {

		if (mapController == null || mapCenter == null) {
			return;
		}
		if (!mapCenter.equals(mapView.getMapCenter())) {

			mapController.animateTo(mapCenter);

		}

	}

	/**
	 * Rebuilds a full base position from the given latitude and longitude plus the low 16 bits
	 * held in bsLatRaw, working on magnitudes in 1/14400 degree units and restoring signs at the
	 * end. Returns (0, 0) when id is 0 or both coordinates are 0.
	 */
	static Pair<Integer, Integer> correctBaseStationPosition(CellTracker tracker, int id, double lat, double lon) {

		Pair<Integer, Integer> pair;
		if (id != 0 && (lat != 0.0 || lon != 0.0)) {
			boolean north = lat >= 0.0;
			boolean east = lon >= 0.0;
			// coordinates in units of 1/14400 degree
			int latUnits = (int) (lat * 14400.0);
			int lonUnits = (int) (lon * 14400.0);
			if (!north) {
				latUnits = -latUnits;
			}
			if (!east) {
				lonUnits = -lonUnits;
			}
			// Splits each magnitude into a high part above 16 bits and a low part. Example:
			// latitude 40.0 is 576000 units, giving high 8 and low 51712, since 8 × 65536 =
			// 524288.
			int latHigh = latUnits >> 16;
			int latLow = latUnits & 0xffff;
			int lonHigh = lonUnits >> 16;
			int lonLow = lonUnits & 0xffff;
			// low 16 bits taken from the raw base station value
			int baseLonLow = tracker.bsLatRaw >> 16;
			int baseLatLow = tracker.bsLatRaw & 0xffff;
			if (!east) {
				baseLonLow = 65536 - baseLonLow;
			}
			if (!north) {
				baseLatLow = 65536 - baseLatLow;
			}
			// Chooses the 65536-unit window that puts the result nearest the given position.
			// Example: low 51712 against base low 10000 exceeds 10000 + 32767, so high becomes 9
			// and the result is 9 × 65536 + 10000 = 599824 units, about 41.65 degrees.
			if (latLow > baseLatLow + 32767) {
				latHigh++;
			} else if (latLow < baseLatLow - 32767) {
				latHigh--;
			}
			int correctedLat = (latHigh << 16) + baseLatLow;
			// The same nearest-window rule, applied inline to longitude.
			int correctedLon = ((lonLow > baseLonLow + 32767 ? lonHigh + 1
					: lonLow < baseLonLow - 32767 ? lonHigh - 1 : lonHigh) << 16) + baseLonLow;
			if (!north) {
				correctedLat = -correctedLat;
			}
			if (!east) {
				correctedLon = -correctedLon;
			}
			Log.e("CellTracker", "Corrected bsLat " + correctedLat + "  corrected bsLon " + correctedLon);
			pair = Pair.create(correctedLat, correctedLon);
		} else {
			pair = Pair.create(0, 0);
		}
		return pair;
	}

	static String yesNo(boolean flag) {
		return flag ? "Y" : "N";
	}

	/**
	 * When changed, rebuilds cellText from the phone type's identifiers, a hex code taken from PSC
	 * for GSM or BID for CDMA, and the sector marks; otherwise reuses the cached text. The row
	 * count and spinner are always appended.
	 */
	static void updateCellView(CellTracker tracker, boolean changed) {

		int cellId = 0;
		if (changed) {
			String text;
			switch (tracker.phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				text = "NONE no radio!";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				text = "GSM " + tracker.gsmCid + ":" + tracker.gsmLac + ":" + tracker.gsmPsc;
				cellId = tracker.gsmPsc;
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				text = "CDMA " + tracker.cdmaSid + ":" + tracker.cdmaNid + ":" + tracker.cdmaBid
						+ (tracker.cdmaBid < 1000 ? " " : "");
				cellId = tracker.cdmaBid;
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				text = "SIP";
				break;
			default:
				text = "PhoneType " + tracker.phoneType;
				break;
			}
			String hex;
			// -1 shows as FFFF; other ids gain at most one leading zero, so BID 300 (12C) shows
			// 012C and 26 (1A) shows 01A. Types without a cell id keep 0 and show 00.
			if (cellId == -1) {
				hex = "FFFF";
			} else {
				hex = Integer.toHexString(cellId).toUpperCase(Locale.US);
			}
			String paddedHex = hex.length() < 4 ? "0" + hex : hex;
			text = text + " (" + paddedHex + ")";
			switch (tracker.sector) {
			case 0:
				text = text + "   ";
				break;
			case 1:
				text = text + " SW";
				break;
			case 2:
				text = text + " NW";
				break;
			case 3:
				text = text + " E ";
				break;
			default:
				text = text + " ER";
				break;
			}
			// sectorChange adds L for -1, blanks for 0, R for 1 and E for anything else.
			switch (tracker.sectorChange) {
			case -1:
				text = text + " L";
				break;
			case 0:
				text = text + "  ";
				break;
			case 1:
				text = text + " R";
				break;
			default:
				text = text + " E";
				break;
			}
			tracker.cellText = text;
		}
		String label = tracker.cellText + " (" + tracker.cellRows + ")";
		// Picks the spinner character and advances the counter, so every call visibly ticks even
		// when the text is unchanged.
		label = label + " " + spinnerChars[tracker.spinCell++ & 3];
		tracker.cellView.setText(label);
		if (changed && debugLogging) {
			Log.d("CellTracker", label);
		}
	}

	/**
	 * GSM shows ASU and bit error rate; CDMA shows dBm, padded by a space above -100, and EcIo
	 * from tenths, so -75 shows -7.5 and -70 shows -7.
	 */
	static void updateSignalView(CellTracker tracker) {

		String text;
		if (tracker.isGsm) {
			text = "GSM ASU " + tracker.gsmAsu + " BER " + tracker.gsmBer;
		} else {
			String dbmText = "CDMA dBm " + tracker.cdmaDbm + (tracker.cdmaDbm > -100 ? " " : "");
			text = isWhole(tracker.cdmaEcio / 10.0)
					? dbmText + " EcIo " + (int) (tracker.cdmaEcio / 10.0)
					: dbmText + " EcIo " + (tracker.cdmaEcio / 10.0);
		}
		String label = text + " " + spinnerChars[tracker.spinSignal++ & 3];
		tracker.signalView.setText(label);
		// The label is left in signalLabel for updateEvdoView, which draws only when this is
		// non-empty and then clears it. The signal view must update before the EvDo view.
		tracker.signalLabel = label;
	}

	/**
	 * A negative SNR shows a dash; the EvDo EcIo appears only when it is not -1 and differs from
	 * the CDMA value. In debug, each connect and disconnect pair prints with no separator, e.g. 3
	 * and 1 appear as 31.
	 */
	static void updateEvdoView(CellTracker tracker) {

		if (!tracker.signalLabel.equals("")) {
			String text = "EvDo dBm " + tracker.evdoDbm + (tracker.evdoDbm > -100 ? " " : "");
			text = text + " SNR ";
			if (tracker.evdoSnr < 0) {
				text = text + "-";
			} else {
				text = text + tracker.evdoSnr;
			}
			if (tracker.evdoEcio != -1 && tracker.evdoEcio != tracker.cdmaEcio) {
				text = text + " EcIo " + (tracker.evdoEcio / 10.0);
			}
			text = text + " " + networkTypeName(tracker.networkType);
			if (debugLogging) {
				text = text + " " + tracker.evdoConnectCount + tracker.evdoDisconnectCount
						+ " " + tracker.rttConnectCount + tracker.rttDisconnectCount
						+ " " + tracker.lteConnectCount + tracker.lteDisconnectCount
						+ " " + tracker.ehrpdConnectCount + tracker.ehrpdDisconnectCount;
			}
			String label = text + " " + spinnerChars[tracker.spinEvdo++ & 3];
			tracker.evdoView.setText(label);
			if (debugLogging) {
				Log.d("CellTracker", tracker.signalLabel + " " + label);
			}
			tracker.signalLabel = "";
		}
	}

	/**
	 * Names the network location type when set, else the provider, then the map position in
	 * degrees, e.g. 40123456 shows as 40.12346. With a fix, an extra space follows the name and
	 * the rounded altitude is added.
	 */
	static void updateLocationView(CellTracker tracker) {

		String text;
		if (tracker.networkLocationType == null) {
			text = tracker.locationProvider.toUpperCase(Locale.US);
		} else {
			text = tracker.networkLocationType.toUpperCase(Locale.US);
		}
		if (tracker.hasFix) {
			text = text + " ";
		}
		text = text + " " + tracker.latFormat.format(tracker.mapLatE6 / 1E06)
				+ " " + tracker.lonFormat.format(tracker.mapLonE6 / 1E06);
		if (tracker.hasFix) {
			text = text + " h " + Math.round(tracker.phoneAltitude);
		}
		String label = text + " " + spinnerChars[tracker.spinPosition++ & 3];
		tracker.positionView.setText(label);
		if (debugLogging) {
			// The label is kept in positionLabel only while debug logging, for updateSatelliteView to
			// log beside its own line.
			tracker.positionLabel = label;
		}
	}

	/**
	 * Rebuilds radius, speed and heading text only when changed, else reuses positionText. Radius
	 * and heading are padded to three characters, e.g. 7 shows as R 7 and two spaces. Satellite
	 * counts and the spinner appear only once a satellite is seen or used.
	 */
	static void updateSatelliteView(CellTracker tracker, boolean changed) {

		String text;
		if (changed) {
			int radius = (int) tracker.accuracy;
			text = "R " + radius + (radius < 100 ? " " : "") + (radius < 10 ? " " : "");
			if (tracker.hasFix) {
				text = text + " vel " + tracker.velocityFormat.format(tracker.velocity);
				int heading = (int) tracker.azimuth;
				text = text + " azi " + heading + (heading < 100 ? " " : "") + (heading < 10 ? " " : "");
			}
			tracker.positionText = text;
		} else {
			text = tracker.positionText;
		}
		if (tracker.satCountVisible > 0 || tracker.satCountUsed > 0) {
			text = text + " Sat " + tracker.satCountUsed + "/" + tracker.satCountVisible;
			text = text + " " + spinnerChars[tracker.spinSatellite++ & 3];
		}
		tracker.satelliteView.setText(text);
		String logText = text + " (dR " + (int) tracker.distanceR + ")";
		if (changed && debugLogging) {
			Log.i("CellTracker", tracker.positionLabel + " " + logText);
		}
		// positionLabel is cleared after each call, so a position label is logged at most once.
		tracker.positionLabel = "";
	}

	// redraws the map and its location overlay for the new position
	void updateOverlay(boolean animate) {
		// The animate flag is not read; invalidate makes the map and its overlays redraw on the
		// next frame.
		mapView.invalidate();
	}

	/**
	 * Static access to updatePositionView for other classes.
	 */
	static void postPositionView(CellTracker tracker, int mode) {
		tracker.updatePositionView(mode);
	}

	/**
	 * Mode 1 shows operator codes; modes 2 and 3 show the decoded base position with distance and
	 * compass direction from the phone, or the raw values in hex when no decoded base is held. Any
	 * other mode shows only the spinner, and mode 2 adds the raw values to the logged label.
	 */
	private void updatePositionView(int mode) {

		String text = "";
		switch (mode) {
		case 1:
			text = "MCC:MNC " + mccFormat.format(mcc) + ":" + mncFormat.format(mnc) + " " + networkOperatorName;
			break;
		case 2:
		case 3:
			if (hasBase) {
				text = "BASE " + latFormat.format(baseLat) + " " + lonFormat.format(baseLon);
				if (phoneLat != 0.0 && phoneLon != 0.0) {
					int distance = (int) distanceMeters(phoneLat, phoneLon, baseLat, baseLon);
					double fromLat = phoneLat;
					double fromLon = phoneLon;
					double toLat = baseLat;
					double toLon = baseLon;
					// Shares cosLat with distanceMeters, so both use the value computed for the
					// first pair seen.
					if (cosLat == 0.0) {
						cosLat = Math.cos(toRadians(fromLat + toLat) / 2.0);
					}
					double dLat = toLat - fromLat;
					double dLon = (toLon - fromLon) * cosLat;
					// eight compass sectors split at tan(22.5 degrees)
					String direction;
					// Example with dLat 1: dLon 0.3 is below 0.414 and gives N, dLon 0.7 falls
					// between the bounds and gives NE, and dLon 3 exceeds 1 / 0.414 ≈ 2.414 and
					// gives E.
					if (dLat >= 0.0) {
						if (Math.abs(dLon) < 0.4142135 * dLat) {
							direction = "N ";
						} else if (dLon > dLat / 0.4142135) {
							direction = "E ";
						} else if (dLon < -dLat / 0.4142135) {
							direction = "W ";
						} else if (dLon > 0.0) {
							direction = "NE";
						} else {
							direction = "NW";
						}
					} else {
						if (Math.abs(dLon) < 0.4142135 * -dLat) {
							direction = "S ";
						} else if (dLon > -dLat / 0.4142135) {
							direction = "E ";
						} else if (dLon < dLat / 0.4142135) {
							direction = "W ";
						} else if (dLon > 0.0) {
							direction = "SE";
						} else {
							direction = "SW";
						}
					}
					text = text + " d " + distance + " " + direction;
				}
				break;
			}
			// Without a decoded base position, raw values that are both unset leave the text empty.
			// Anything else is shown as hex with a BAD tag.
			if (bsLatRaw == Integer.MAX_VALUE && bsLonRaw == Integer.MAX_VALUE) {
				break;
			}
			text = "BAD (LAT " + Integer.toHexString(bsLatRaw).toUpperCase(Locale.US) + " LONG "
					+ Integer.toHexString(bsLonRaw).toUpperCase(Locale.US) + ")";
			break;
		default:
			break;
		}
		String label = text + " " + spinnerChars[spinBase++ & 3];
		baseView.setText(label);
		if (mode == 2) {
			label = label + " (" + bsLatRaw + ", " + bsLonRaw + ")";
		}
		if (debugLogging) {
			Log.d("CellTracker", label);
		}
	}

	/**
	 * Static access to showMmapResult for other classes.
	 */
	static void postMmapResult(CellTracker tracker, int status, boolean gsm) {
		tracker.showMmapResult(status, gsm);
	}

	/**
	 * Status 0 shows the returned position and range; other codes map to fixed words plus the cell
	 * looked up, GSM as MNC:LAC:PSC and CDMA as SID:NID:BID. On success the cell is added only to
	 * the logged label.
	 */
	private void showMmapResult(int status, boolean gsm) {

		String text;
		if (status == 0) {
			text = "MMAP " + latFormat.format(mmapLatE6 / 1E06) + " "
					+ lonFormat.format(mmapLonE6 / 1E06) + " s " + mmapRange;
		} else {
			String result;
			switch (status) {
			case -5:
				result = "MMAP I/O EXP";
				break;
			case -4:
				result = "MMAP PROTOCOL";
				break;
			case -3:
				result = "MMAP MALFORMED";
				break;
			case -2:
				result = "MMAP TIMEOUT";
				break;
			case -1:
				result = "MMAP SEARCHING";
				break;
			case 0:
				result = "MMAP OK";
				break;
			case 1:
				result = "MMAP NOT FOUND";
				break;
			default:
				result = "MMAP " + status;
				break;
			}
			text = gsm ? result + " for " + mnc + ":" + gsmLac + ":" + gsmPsc
					: result + " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
		}
		String label = text + " " + spinnerChars[spinMmap++ & 3];
		mmapView.setText(label);
		if (status == 0) {
			if (gsm) {
				label = label + " for " + mnc + ":" + gsmLac + ":" + gsmPsc;
			} else {
				label = label + " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
			}
		}
		if (debugLogging) {
			Log.d("CellTracker", label);
		}
	}

	/**
	 * Shows IP and the local address when known; when extraIp is set it follows after a space, and
	 * the last character of the combined text is dropped.
	 */
	final void updateIpLabel() {

		String text = "IP ";
		if (localIp != null) {
			text = "IP " + localIp;
		}
		if (extraIp != null) {
			String withExtra = text + " " + extraIp;
			text = withExtra.substring(0, withExtra.length() - 1);
		}
		String label = text + " " + spinnerChars[spinIp++ & 3];
		ipView.setText(label);
	}

	/**
	 * Example: on battery at 85%, 4.1 V and 30.0 C shows BAT 85% 4.1 V 30 C followed by the
	 * technology; a fractional temperature such as 30.5 keeps its decimal.
	 */
	static void updateBatteryView(CellTracker tracker) {

		String text;
		switch (tracker.powerSource) {
		case 0:
			text = "BAT ";
			break;
		case BatteryManager.BATTERY_PLUGGED_AC:
			text = "PWR ";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			text = "USB ";
			break;
		default:
			text = "??? ";
			break;
		}
		text = text + tracker.batteryPercent + "% " + tracker.batteryVoltage + " V ";
		text = isWhole(tracker.batteryTemp)
				? text + (int) tracker.batteryTemp + " C "
				: text + tracker.batteryTemp + " C ";
		String label = text + tracker.batteryTechnology + " " + spinnerChars[tracker.spinBattery++ & 3];
		tracker.batteryView.setText(label);
		if (debugLogging) {
			Log.d("CellTracker", label);
		}
	}

	/**
	 * While data is connected, an LTE line shows TAC and CI in hex and PCI in decimal; a TAC below
	 * 256 gets one leading zero, so 0x1F shows as 01F. Without a data connection the line reads
	 * 0G.
	 */
	static void updateNetworkView(CellTracker tracker) {

		String text;
		if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
			if (tracker.lteCi < 0 && tracker.ltePci < 0 && tracker.lteTac < 0) {
				String generation = tracker.is2G(tracker.networkType) ? "2G " : "3G ";
				text = generation + "MCC:MNC " + tracker.mcc4g + ":" + tracker.mnc4g;
			} else {
				String prefix = tracker.lteTac < 256 ? "4G LTE " + '0' : "4G LTE ";
				text = prefix + Integer.toHexString(tracker.lteTac).toUpperCase(Locale.US) + ":"
						+ Integer.toHexString(tracker.lteCi).toUpperCase(Locale.US) + ":" + tracker.ltePci;
			}
		} else {
			text = "0G ";
		}
		String label = text + " " + spinnerChars[tracker.spinNetwork++ & 3];
		tracker.networkView.setText(label);
	}

	/**
	 * The timing advance is added whenever it is 0 or more, which includes its starting value of
	 * 0.
	 */
	static void updateLteView(CellTracker tracker) {

		String text;
		if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
			if (tracker.lteCi < 0 && tracker.ltePci < 0 && tracker.lteTac < 0) {
				String generation = tracker.is2G(tracker.networkType) ? "2G " : "3G ";
				text = generation + networkTypeName(tracker.networkType);
			} else {
				text = "4G LTE SS " + tracker.lteSs + " dBm " + tracker.lteRsrp + " " + tracker.lteRsrq + " "
						+ tracker.lteRssnr + " CQI " + tracker.lteCqi;
				if (tracker.lteTimingAdvance >= 0) {
					text = text + " TA " + tracker.lteTimingAdvance;
				}
			}
		} else {
			text = "0G ";
		}
		String label = text + " " + spinnerChars[tracker.spinLte++ & 3];
		tracker.lteView.setText(label);
	}

	/**
	 * True when the value has no fractional part and fits an int; values outside int range are
	 * clamped by the cast and compare false, and NaN casts to 0 and also compares false.
	 */
	static boolean isWhole(double value) {
		return value == (int) value;
	}

	/**
	 * Static access to writeCellRow; caller is the code written in the row's source column.
	 */
	static void recordCellRow(CellTracker tracker, int caller) {
		tracker.writeCellRow(caller);
	}

	/**
	 * Builds one row matching the header: ids, caller code and nowMillis, the phone-type block,
	 * EvDo, LTE, ages and location, satellites and LTE ids. synchronized makes calls from
	 * different threads write whole rows one at a time; the lock is reentrant, so cellWriting is
	 * what rejects a nested call.
	 */
	private synchronized void writeCellRow(int caller) {

		if (cellOut == null) {
			return;
		}
		if (cellWriting) {
			Log.e("CellTracker", "ERROR: writeCellRow RE-ENTERED!");
			return;
		}
		cellWriting = true;

		// Each age is nowMillis minus the last event time, e.g. 5000 - 3800 = 1200 ms, cast to
		// int.
		int cellAge = (lastCellMillis == 0) ? 0 : (int) (nowMillis - lastCellMillis);
		int signalAge = (lastSignalMillis == 0) ? 0 : (int) (nowMillis - lastSignalMillis);
		int netAge = (lastNetMillis == 0) ? 0 : (int) (nowMillis - lastNetMillis);
		int gpsAge = (lastGpsMillis == 0) ? 0 : (int) (nowMillis - lastGpsMillis);

		StringBuilder builder = new StringBuilder(256);
		builder.append(cellRowId + "," + caller + "," + nowMillis);
		switch (phoneType) {
		case (TelephonyManager.PHONE_TYPE_GSM):
			builder.append("," + cellAge + "," + gsmCid + "," + gsmLac + "," + gsmPsc);
			builder.append(",-1,-1"); // cdmaLatLon
			builder.append("," + signalAge + "," + gsmAsu + "," + gsmBer);
			break;

		case (TelephonyManager.PHONE_TYPE_CDMA):
			builder.append("," + cellAge + "," + cdmaSid + "," + cdmaNid + "," + cdmaBid);
			// With a decoded base, a raw value still at its sentinel writes -1,-1 and otherwise
			// the degrees; without one, the raw values are written as they are, Integer.MAX_VALUE
			// before any data.
			if (hasBase) {
				if (bsLatRaw == Integer.MAX_VALUE || bsLonRaw == Integer.MAX_VALUE) {
					builder.append(",-1,-1");
				}

				else {
					builder.append("," + baseLat + "," + baseLon);
				}
			} else {
				builder.append("," + bsLatRaw + "," + bsLonRaw);
			}
			builder.append("," + signalAge + "," + cdmaDbm + "," + cdmaEcio);
			break;

		default:
			builder.append("," + cellAge + ",0,0,0");
			builder.append(",0,0");
			builder.append("," + signalAge + ",0,0");
			break;

		}

		builder.append("," + evdoDbm + "," + evdoSnr + "," + evdoEcio);

		// The LTE columns hold real values only while lteActive is set, otherwise five -1 values.
		if (lteActive) {
			builder.append("," + lteSs + "," + lteRsrp + "," + lteRsrq + "," + lteRssnr + "," + lteCqi);
		} else {
			builder.append(",-1,-1,-1,-1,-1");
		}

		builder.append("," + netAge + "," + networkTypeName(networkType));
		if (networkLocationType == null) {
			builder.append("," + gpsAge + "," + locationProvider);
		} else {
			builder.append("," + gpsAge + "," + networkLocationType);
		}

		builder.append("," + phoneLat + "," + phoneLon);
		// Whole altitudes are written without a decimal part, e.g. 120.0 as 120.
		if (isWhole(phoneAltitude)) {
			builder.append("," + (int) phoneAltitude);
		} else {
			builder.append("," + phoneAltitude);
		}

		// azimuth fills the Bearing column. Whole values are written without a decimal part.
		if (isWhole(accuracy)) {
			builder.append("," + (int) accuracy);
		} else {
			builder.append("," + accuracy);
		}
		builder.append("," + velocity);

		builder.append("," + azimuth);
		builder.append("," + satCountUsed);

		builder.append("," + satCountVisible);
		builder.append("," + lteTac);
		builder.append("," + lteCi);
		builder.append("," + ltePci);
		builder.append("\n");
		writeCellText(builder.toString());
		cellRowId++;
		cellRows++;
		// cellRows counts data rows only, so the file is swapped after the 5001st row; the new
		// file gets its own header and cellRowId keeps counting.
		if (cellRows > 5000) {
			closeCellFile();
			openCellFile(); // new file every 5000 rows
		}
		cellWriting = false;
	}

	private void writeCellText(String text) {

		// Does nothing while no file is open, which includes after a failed open or write.
		if (cellOut == null) {
			return;
		}

		// getBytes uses the platform default charset. On a write error, the stream is closed and
		// dropped, and every later write is skipped until openCellFile runs again.
		byte[] bytes = text.getBytes();
		try {
			cellOut.write(bytes, 0, bytes.length);
		} catch (IOException e) {
			Log.e("CellTracker", "File write failed: e " + e);
			closeCellFile();
			cellOut = null;
		}
	}

	static void recordGpsText(CellTracker tracker, String text) {
		tracker.writeGpsText(text);
	}

	/**
	 * Appends the text exactly as given, adding no newline; both counters advance on every call,
	 * including one whose write failed, and the file is swapped once gpsRows passes 5000.
	 */
	private synchronized void writeGpsText(String text) {

		if (gpsOut == null) {
			return;
		}
		if (gpsWriting) {
			Log.e("CellTracker", "ERROR: writeGpsRow RE-ENTERED!");
			return;
		}
		gpsWriting = true;
		if (gpsOut != null) {
			byte[] bytes = text.getBytes();
			try {
				gpsOut.write(bytes, 0, bytes.length);
			} catch (IOException e) {
				Log.e("CellTracker", "File write failed: e " + e);
				closeGpsFile();
				gpsOut = null;
			}
		}
		gpsRowId++;
		gpsRows++;
		if (gpsRows > 5000) {
			closeGpsFile();
			openGpsFile(); // new file every 5000 rows
		}
		gpsWriting = false;
	}

	/**
	 * beep is a ToneGenerator tone type played for 500 ms only when sound is on, the generator
	 * exists and beep is above 0; callers pass -1 for a silent toast.
	 */
	final void showToast(CharSequence msg, int duration, int beep) {

		if (soundEnabled && (beep > 0)) {
			if (soundEnabled && (tone != null)) {
				tone.startTone(beep, 500);
			}
		}
		Toast.makeText(this, msg, duration).show();
	}

	/**
	 * API 17 and above inflate the XML menu and keep a reference to it; older devices get the menu
	 * built by fillMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (debugLogging) {
			Log.i("CellTracker", "in [onCreateOptionsMenu()]..." + menu);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			optionsMenu = menu;
			getMenuInflater().inflate(R.menu.mainmenu, menu);
		} else {
			super.onCreateOptionsMenu(menu);
			fillMenu(menu);
		}
		return true;
	}

	/**
	 * API 17 and above sync each check mark with its setting; older devices clear and rebuild the
	 * menu so the asterisk labels match the current choices.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
		if (debugLogging) {
			Log.i("CellTracker", "in [onPrepareOptionsMenu()]..." + menu);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			menu.findItem(R.id.menuSatellite).setChecked(satelliteMode);
			menu.findItem(R.id.menuCenter).setChecked(centering);
			menu.findItem(R.id.menuLargeStep).setChecked(largeStep);
			menu.findItem(R.id.menuLongTime).setChecked(longTime);
			menu.findItem(R.id.menuCell).setChecked(cellWriteEnabled);
			menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
			menu.findItem(R.id.menuNmea).setChecked(nmeaWriteEnabled);
			menu.findItem(R.id.menuSound).setChecked(soundEnabled);
		} else {
			menu.clear();
			fillMenu(menu);
		}
		return true;
	}

	/**
	 * Writes marker 15, then closes each open file with a toast giving its name and row count and
	 * opens a fresh file so logging continues; the count is read before openCellFile resets it.
	 */
	private void saveFiles() {

		if (cellWriteEnabled && (cellOut != null)) {
			writeCellRow(15);
		}
		if (cellOut != null) {
			closeCellFile();
			showToast("Saved: " + appDir + "/" + cellFileName + " with " + cellRows + " lines",
					Toast.LENGTH_LONG, 7);
			openCellFile();
		}
		if (gpsOut != null) {
			closeGpsFile();
			showToast("Saved: " + appDir + "/" + gpsFileName + " with " + gpsRows + " lines",
					Toast.LENGTH_LONG, 7);
			openGpsFile();
		}
	}

	/**
	 * Writes marker 16, unregisters, then calls exitApp with no reason and code 11, which writes
	 * another row with code 11 and ends the process at once.
	 */
	private void exitFromMenu() {

		if (cellWriteEnabled && (cellOut != null)) {
			writeCellRow(16);
		}
		if (debugLogging) {
			Log.d("CellTracker", "EXIT ---- leaving activity...");
		}
		unregisterListeners();
		exitApp(null, 11);
	}

	public void onMenuSave(MenuItem item) {
		Log.e("CellTracker", "Save " + item);
		saveFiles();
	}

	public void onMenuExit(MenuItem item) {
		Log.e("CellTracker", "Exit " + item);
		exitFromMenu();
	}

	/**
	 * Only hides the action bar on API 11 and above.
	 */
	public void onMenuFlush(MenuItem item) {
		Log.e("CellTracker", "Flush " + item);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			actionBar.hide();
		}
	}

	public void onMenuVersion(MenuItem item) {
		Log.e("CellTracker", "Version " + item);
		showVersion();
	}

	/**
	 * The check mark and satelliteMode flip together, and the map switches to the matching tile
	 * type.
	 */
	public void onMenuSatellite(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			satelliteMode = false;
		} else {
			item.setChecked(true);
			satelliteMode = true;
		}
		mapView.setSatellite(satelliteMode);
	}

	public void onMenuCenter(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			centering = false;
		} else {
			item.setChecked(true);
			centering = true;
			centerOnTarget();
		}
	}

	/**
	 * setGpsParams derives the distance from largeStep, 100 m when true and 10 m when false, and
	 * re-registers the location updates with it.
	 */
	public void onMenuLargeStep(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			largeStep = false;
			gpsMinDistance = 100.0f;
		} else {
			item.setChecked(true);
			largeStep = true;
			gpsMinDistance = 10.0f;
		}
		setGpsParams();
	}

	/**
	 * setGpsParams derives the time from longTime, 10000 ms when true and 1000 ms when false.
	 */
	public void onMenuLongTime(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			longTime = false;
			gpsMinTime = 1000;
		} else {
			item.setChecked(true);
			longTime = true;
			gpsMinTime = 10000;
		}
		setGpsParams();
	}

	/**
	 * Turning cell writing off closes the file; turning it on opens a new timestamped file with a
	 * header.
	 */
	public boolean onMenuCell(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			if (cellOut != null) {
				closeCellFile();
			}
			cellWriteEnabled = false;
		} else {
			item.setChecked(true);
			cellWriteEnabled = true;
			if (cellOut == null) {
				openCellFile();
			}
		}
		return true;
	}

	/**
	 * The GPS file also receives NMEA text, so it is closed only while NMEA writing is off;
	 * enabling calls registerListeners to add the GPS status listener, while disabling leaves that
	 * listener registered until unregisterListeners runs.
	 */
	public boolean onMenuGps(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			if (gpsOut != null && !nmeaWriteEnabled) {
				closeGpsFile();
			}
			gpsWriteEnabled = false;
		} else {
			item.setChecked(true);
			if (gpsOut == null) {
				openGpsFile();
			}
			gpsWriteEnabled = true;
			registerListeners();
		}
		return true;
	}

	/**
	 * Mirrors onMenuGps: the shared file is closed only while GPS writing is off, and enabling
	 * adds the NMEA listener through registerListeners.
	 */
	public boolean onMenuNmea(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			if (gpsOut != null && !gpsWriteEnabled) {
				closeGpsFile();
			}
			nmeaWriteEnabled = false;
		} else {
			item.setChecked(true);
			if (gpsOut == null) {
				openGpsFile();
			}
			nmeaWriteEnabled = true;
			registerListeners();
		}
		return true;
	}

	/**
	 * The tone generator is created the first time sound is enabled and kept afterwards.
	 */
	public boolean onMenuSound(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			soundEnabled = false;
		} else {
			item.setChecked(true);
			soundEnabled = true;
			if (tone == null) {
				tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			}
		}
		return true;
	}

	// options menu for devices below API 17
	private void fillMenu(Menu menu) {

		// Groups 1 to 5 hold actions, map type, centering, step and time; the third argument sets
		// display order. An asterisk marks the current choice, e.g. gpsMinDistance 10 marks Small
		// Step.
		Log.e("CellTracker", "in [FillMenu()]..." + menu);
		menu.add(1, menuIdExit, 3, "Exit");
		menu.add(1, menuIdSave, 6, "Save");
		menu.add(1, menuIdVersion, 7, "Version Info");
		menu.add(1, menuIdAirplane, 8, "Toggle Airplane Mode");
		menu.add(2, menuIdMapView, 1, "Map View " + (satelliteMode ? "" : "*"));
		menu.add(2, menuIdSatellite, 4, "Satellite " + (satelliteMode ? "*" : ""));
		menu.add(3, menuIdAutoCenter, 2, "Auto Center " + (centering ? "*" : ""));
		menu.add(3, menuIdDontCenter, 5, "Don't Center " + (centering ? "" : "*"));
		menu.add(4, menuIdSmallStep, 9, "Small Step 10 m " + (gpsMinDistance == 10.0f ? "*" : ""));
		menu.add(4, menuIdLargeStep, 10, "Large Step 100 m " + (gpsMinDistance == 100.0f ? "*" : ""));
		menu.add(5, menuIdShortTime, 11, "Short Time 1 sec " + (gpsMinTime == 1000 ? "*" : ""));
		menu.add(5, menuIdLongTime, 12, "Long Time 10 sec " + (gpsMinTime == 10000 ? "*" : ""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		int itemId = item.getItemId();
		if (debugLogging) {
			Log.e("CellTracker", "Menu Item: ID [" + itemId + "] selected");
		}
		// Legacy menu ids are handled here; any other id goes to the superclass.
		switch (itemId) {
		case menuIdSave:
			saveFiles();
			break;
		case menuIdExit:
			exitFromMenu();
			break;
		case menuIdMapView:
			satelliteMode = false;
			mapView.setSatellite(satelliteMode);
			break;
		case menuIdSatellite:
			satelliteMode = true;
			mapView.setSatellite(satelliteMode);
			break;
		case menuIdAutoCenter:
			centering = true;
			centerOnTarget();
			break;
		case menuIdDontCenter:
			centering = false;
			break;
		case menuIdSmallStep:
			largeStep = false;
			setGpsParams();
			break;
		case menuIdLargeStep:
			largeStep = true;
			setGpsParams();
			break;
		case menuIdShortTime:
			longTime = false;
			setGpsParams();
			break;
		case menuIdLongTime:
			longTime = true;
			setGpsParams();
			break;
		case menuIdAirplane:
			// Only below API 17: writes the airplane setting on and then off, broadcasting the
			// change twice each time, once without and once with the state extra. From API 17 this
			// item does nothing.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Log.i("CellTracker", "Turning airplane mode on ("
						+ Settings.System.getString(getContentResolver(), "airplane_mode_radios") + ")");
				Settings.System.putInt(getContentResolver(), "airplane_mode_on", 1);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", true);
				sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
				sendBroadcast(intent);
				Log.i("CellTracker", "Turning airplane mode off");
				Settings.System.putInt(getContentResolver(), "airplane_mode_on", 0);
				intent.putExtra("state", false);
				sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
				sendBroadcast(intent);
				Log.i("CellTracker", "Finished toggling airplane mode");
			}
			break;
		case menuIdVersion:
			showVersion();
			break;
		default:
			if (debugLogging) {
				Log.e("CellTracker", "Menu: UNKNOWN ID selected: " + itemId);
			}
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Shows the package's version name and code in a long, silent toast; a lookup failure is only
	 * logged.
	 */
	private void showVersion() {

		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			String version = "Version " + packageInfo.versionName + "  (" + packageInfo.versionCode + ")";
			showToast(version + " release", Toast.LENGTH_LONG, -1);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CellTracker", "Version info not found for " + packageName);
		}
	}

	/**
	 * Static access to exitApp for other classes.
	 */
	static void requestExit(CellTracker tracker, String reason, int source) {
		tracker.exitApp(reason, source);
	}

	/**
	 * Writes a last row tagged with source, closes the files and saves preferences. With a reason,
	 * shows it and posts exitRunnable 10 s later on a new Handler bound to the calling thread's
	 * looper; with null, runs finalization and ends the process immediately.
	 */
	private void exitApp(String reason, int source) {

		if (cellWriteEnabled && (cellOut != null)) {
			writeCellRow(source);
		}
		if (cellOut != null) {
			closeCellFile();
		}
		if (gpsOut != null) {
			closeGpsFile();
		}
		savePreferences();
		if (debugLogging) {
			Log.i("CellTracker", "******************************************** exitApp");
		}
		if (reason != null) {
			showToast("Exiting: " + reason, Toast.LENGTH_LONG, 11);
			new Handler().postDelayed(exitRunnable, 10000L);
		} else {
			System.runFinalization();
			Runtime.getRuntime().exit(0);
		}
	}

	/**
	 * Removes the location listener, recomputes both thresholds from the flags and requests GPS
	 * and network updates again. Example: longTime true and largeStep false give 10000 ms and 10
	 * m.
	 */
	private void setGpsParams() {

		Log.d("CellTracker", "in [setGPSParams()]...");
		if (locationManager != null) {
			if (gpsListening) {
				locationManager.removeUpdates(locListener);
				locationManager.removeUpdates(locListener);
				gpsListening = false;
			}
			gpsMinTime = longTime ? 10000 : 1000;
			gpsMinDistance = largeStep ? 100f : 10f;
			Log.d("CellTracker", "GPS minDistance " + gpsMinDistance + " minTime " + gpsMinTime);
			if (!gpsListening) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsMinTime, gpsMinDistance,
						locListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsMinTime, gpsMinDistance,
						locListener);
				gpsListening = true;
			}
		}
	}

	/**
	 * Thin wrappers that log under the CellTracker tag at one level each.
	 */
	static void logDebug(String msg) {
		Log.d("CellTracker", msg);
	}

	static void logInfo(String msg) {
		Log.i("CellTracker", msg);
	}

	static void logWarn(String msg) {
		Log.w("CellTracker", msg);
	}

	static void logError(String msg) {
		Log.e("CellTracker", msg);
	}

	private static String phoneTypeName(int type) {

		String name;
		switch (type) {
		case TelephonyManager.PHONE_TYPE_NONE:
			name = "NONE";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			name = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			name = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_SIP:
			name = "SIP";
			break;
		default:
			name = "Unknown PhoneType " + type;
			break;
		}
		return name;
	}

	/**
	 * 0 means on battery; the AC and USB plug constants name the other sources.
	 */
	static String powerSourceName(int source) {

		String name;
		switch (source) {
		case 0:
			name = "on BAT";
			break;
		case BatteryManager.BATTERY_PLUGGED_AC:
			name = "on PWR";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			name = "on USB";
			break;
		default:
			name = "unknown " + source;
			break;
		}
		return name;
	}

	/**
	 * Codes 1 to 5 are the BatteryManager status constants from unknown to full.
	 */
	static String batteryStatusName(int status) {

		String name;
		switch (status) {
		case 1:
			name = "unknown";
			break;
		case 2:
			name = "charging";
			break;
		case 3:
			name = "discharging";
			break;
		case 4:
			name = "not_charging";
			break;
		case 5:
			name = "full";
			break;
		default:
			name = "unknown " + status;
			break;
		}
		return name;
	}

	/**
	 * Codes 1 to 7 are the BatteryManager health constants from unknown to cold.
	 */
	static String batteryHealthName(int health) {

		String name;
		switch (health) {
		case 1:
			name = "unknown";
			break;
		case 2:
			name = "good";
			break;
		case 3:
			name = "overheat";
			break;
		case 4:
			name = "dead";
			break;
		case 5:
			name = "over voltage";
			break;
		case 6:
			name = "failure";
			break;
		case 7:
			name = "cold";
			break;
		default:
			name = "unknown " + health;
			break;
		}
		return name;
	}

	// text after the last '.'
	static String shortClassName(String name) {

		// Example: com.example.Foo gives Foo; a name with no dot is returned unchanged.
		int lastIndexOf = name.lastIndexOf('.');
		if (lastIndexOf >= 0) {
			lastIndexOf++;
			name = name.substring(lastIndexOf);
		}
		return name;
	}

	/**
	 * Codes 0 to 2 are the LocationProvider status constants.
	 */
	static String providerStatusName(int status) {

		String name;
		switch (status) {
		case 0:
			name = "Out of service";
			break;
		case 1:
			name = "Temporarily unavailable";
			break;
		case 2:
			name = "Available";
			break;
		default:
			name = "unknown " + status;
			break;
		}
		return name;
	}

	/**
	 * Codes 0 to 15 are the TelephonyManager network type constants; anything else is shown as
	 * unknown with its number.
	 */
	static String networkTypeName(int type) {

		String name;
		switch (type) {
		case 0:
			name = "UNKNOWN";
			break;
		case 1:
			name = "GPRS";
			break;
		case 2:
			name = "EDGE";
			break;
		case 3:
			name = "UMTS";
			break;
		case 4:
			name = "CDMA";
			break;
		case 5:
			name = "EvDo 0";
			break;
		case 6:
			name = "EvDo A";
			break;
		case 7:
			name = "1xRTT";
			break;
		case 8:
			name = "HSDPA";
			break;
		case 9:
			name = "HSUPA";
			break;
		case 10:
			name = "HSPA";
			break;
		case 11:
			name = "iDEN";
			break;
		case 12:
			name = "EvDo B";
			break;
		case 13:
			name = "LTE";
			break;
		case 14:
			name = "eHRPD";
			break;
		case 15:
			name = "HSPA+";
			break;
		default:
			name = "unknown " + type;
			break;
		}
		return name;
	}

	// 0 asks the telephony manager for the current network type
	final boolean is2G(int type) {

		// GPRS, EDGE, CDMA, 1xRTT and iDEN count as 2G; every other type, LTE included, does not.
		if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			type = telephony.getNetworkType();
		}
		return type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE
				|| type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_1xRTT
				|| type == TelephonyManager.NETWORK_TYPE_IDEN;
	}

	/**
	 * Example: 2 gives connected (2); the number is kept even for unknown states.
	 */
	static String dataStateName(int state) {

		String name;
		switch (state) {
		case 0:
			name = "disconnected";
			break;
		case 1:
			name = "connecting";
			break;
		case 2:
			name = "connected";
			break;
		case 3:
			name = "suspended";
			break;
		default:
			name = "unknown";
			break;
		}
		return name + " (" + state + ")";
	}

	/**
	 * Starts ServerUploadTask on its own thread when MNC, LAC and cell id are known; a -1 in any
	 * of them instead sets status -1 and shows SEARCHING at once. MCC is passed on unchecked.
	 */
	static void requestMmapLookup(CellTracker tracker, int mcc, int mnc, int lac, int cellId, boolean gsm) {

		if (mnc != -1 && lac != -1 && cellId != -1) {
			ServerUploadTask task = new ServerUploadTask(tracker, mcc, mnc, lac, cellId, gsm);
			new Thread(task).start();
		} else {
			tracker.mmapStatus = -1;
			tracker.showMmapResult(tracker.mmapStatus, gsm);
		}
	}

	/**
	 * Reads big-endian: a 16-bit header, a request-code byte, then a 32-bit status; a header or
	 * code that differs from the request is logged but parsing continues. Only status 0 is
	 * followed by latitude, longitude and range, so other statuses keep the previous position, and
	 * a short stream ends in EOFException.
	 */
	static int readMmapResponse(CellTracker tracker, InputStream in) throws IOException {

		DataInputStream data = new DataInputStream(in);
		short header = data.readShort();
		byte requestCode = data.readByte();
		if (header != tracker.mmapHeader || requestCode != tracker.mmapRequestCode) {
			Log.e("CellTracker", "MMAP n1r n2r " + header + " " + requestCode + " versus "
					+ tracker.mmapHeader + " " + tracker.mmapRequestCode);
		}
		tracker.mmapStatus = data.readInt();
		if (tracker.mmapStatus == 0) {
			tracker.mmapLatE6 = data.readInt();
			tracker.mmapLonE6 = data.readInt();
			tracker.mmapRange = data.readInt();
		}
		return tracker.mmapStatus;
	}

	/**
	 * Writes big-endian in a fixed order: header, a zero long, four strings each with a two-byte
	 * length, the request code, two zero ints, radio type, an empty string, then cell id, LAC,
	 * MNC, MCC, -1 and 0. Field order and widths form the message, so changing either changes what
	 * is sent.
	 */
	static void writeMmapRequest(CellTracker tracker, OutputStream out, int mcc, int mnc, int lac, int cellId,
			boolean gsm) throws IOException {

		tracker.mmapRadioType = gsm ? 3 : 4;
		DataOutputStream data = new DataOutputStream(out);
		data.writeShort(tracker.mmapHeader);
		data.writeLong(0L);
		data.writeUTF("en");
		data.writeUTF("Galaxy Nexus");
		data.writeUTF("1.0");
		data.writeUTF("Web");
		data.writeByte(tracker.mmapRequestCode);
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(tracker.mmapRadioType);
		data.writeUTF("");
		data.writeInt(cellId);
		data.writeInt(lac);
		data.writeInt(mnc);
		data.writeInt(mcc);
		data.writeInt(-1);
		data.writeInt(0);
		data.flush();
	}

	// first non-loopback address that contains a '.'
	private String findLocalIp() {

		// Walks every interface and address and returns the first non-loopback one containing a
		// dot, which picks an IPv4 form over IPv6. Each non-loopback address checked is stored in
		// localIp; null is returned when none matches or the list cannot be read.
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress address = inetAddresses.nextElement();
					if (!address.isLoopbackAddress()) {
						localIp = address.getHostAddress();
						if (localIp.indexOf('.') >= 0) {
							return localIp;
						}
					}
				}
			}
		} catch (SocketException e) {
			Log.e("CellTracker", "SockedException in getting local IP " + e);
		}
		return null;
	}

	/**
	 * Enables the location overlay through initOverlay, so the check below finds it already on,
	 * queues MapCenterTask for the first fix, and re-enables map interaction that
	 * unregisterListeners turned off.
	 */
	void startupOverlay() {

		if (debugLogging) {
			Log.d("CellTracker", "in [startupOverlay()]...");
		}

		initOverlay();
		myLocationOverlay.runOnFirstFix(new MapCenterTask(this));

		mapView.setEnabled(true);
		mapView.setClickable(true);

		if (!overlayEnabled) {
			myLocationOverlay.enableMyLocation();
			overlayEnabled = true;
		}
		mapView.setEnabled(true);
		mapView.setClickable(true);
	}

	/**
	 * Turns on location tracking in the overlay once, recording that in overlayEnabled.
	 */
	private void initOverlay() {

		if (debugLogging) {
			Log.d("CellTracker", "in [initOverlay()]...");
		}
		if (!overlayEnabled) {
			myLocationOverlay.enableMyLocation();
			overlayEnabled = true;
		}
	}


	/**
	 * Finds the MapView, turns on its zoom controls, keeps its controller for animation and adds a
	 * MyLocationOverlay that registerListeners enables later; needs the layout set first.
	 */
	private void setupMapView() {

		if (debugLogging) {
			Log.d("CellTracker", "in [setupMapView()]...");
		}
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		mapController = mapView.getController();
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);


	}

}
