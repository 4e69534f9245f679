/*
 * Keeps one process-wide running flag: start clears it, and stop sets it and also halts the
 * geolocation service given at construction. The flag is static, so isStopped reports the last
 * call made on any instance, and it reads as stopped before any start.
 */
package obdatro;

import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;

/**
 * Marks motion detection as running between start and stop; stop also ends the GPS updates it
 * controls. While it is stopped, few sensor samples are not a phone limitation.
 */
public class StopDetector {
	private static volatile boolean stopped = true;
	private final GeolocationService locationScanner;

	public StopDetector(ServiceMotion motion, StateServer stateServer, GeolocationService locationScanner,
			MotionCommands commands) {
		this.locationScanner = locationScanner;
	}

	public void start() {
		stopped = false;
	}

	public void stop() {
		stopped = true;
		// A null location service is allowed, and stop then only sets the flag.
		if (locationScanner != null)
			locationScanner.stop();
	}

	public static boolean isStopped() {
		return stopped;
	}
}
