/*
 * Stand-in for the device's legacy GPS status and NMEA API, which a device keeps for apps that
 * target SDK 30 or lower but Robolectric drops at SDK 35. It keeps the GPS status and NMEA
 * listeners, answers getGpsStatus from the last GNSS status it was given, and lets a run deliver
 * status events and NMEA sentences to them.
 */
package device;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowLegacyGpsLocationManager extends ShadowLocationManager {

	private final Set<GpsStatus.Listener> statusListeners = new LinkedHashSet<>();
	private final Set<GpsStatus.NmeaListener> nmeaListeners = new LinkedHashSet<>();
	private GnssStatus gnssStatus = new GnssStatus.Builder().build();
	private int timeToFirstFix;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.remove(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(gnssStatus, timeToFirstFix);
	}

	/** Sets what getGpsStatus answers, then gives each GPS status listener the event. */
	public void sendGpsStatus(int event, GnssStatus status, int ttff) {
		gnssStatus = status;
		timeToFirstFix = ttff;
		for (GpsStatus.Listener listener : new ArrayList<>(statusListeners)) {
			listener.onGpsStatusChanged(event);
		}
	}

	public void sendNmeaSentence(long timestamp, String sentence) {
		for (GpsStatus.NmeaListener listener : new ArrayList<>(nmeaListeners)) {
			listener.onNmeaReceived(timestamp, sentence);
		}
	}
}
