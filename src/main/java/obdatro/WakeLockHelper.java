/*
 * Wraps a single partial wake lock in static state, and init must run before acquire or release.
 * The lock is not reference-counted, so one release undoes any number of acquires.
 */
package obdatro;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock;
    private static boolean wakeLockHeld;

    public static void init(Context c)
    {
	PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceMotion");
	// With counting off and acquire guarded by isHeld, a single release always frees the lock.
	wakeLock.setReferenceCounted(false);
	wakeLock.setWorkSource(null);
	wakeLockHeld = false;
    }

    public static void acquire()
    {
	if (!wakeLock.isHeld())
	    wakeLock.acquire();

	wakeLockHeld = true;
    }

    public static void release()
    {
	if (wakeLock.isHeld())
	{
	    wakeLock.release();
	}

	wakeLockHeld = false;
    }

    public static boolean isWakeLockHeld()
    {
	// This returns the flag set by the last acquire or release. It does not query wakeLock.isHeld.
	return wakeLockHeld;
    }
}
