/*
 * Wraps a BluetoothMonitor with a TimerScheduler timer that switches the adapter back off after
 * start or refreshTimer has turned it on, and it remembers the last ConnectionEntry. start cycles
 * the adapter and always arms the timer, refreshTimer arms it only when the adapter had to be
 * re-enabled, and stop cancels it. The correlation helpers change an entry only when its MAC
 * address matches the remembered entry.
 */
package obdatro;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.senseUsage.RegisterBluetooth;
import com.elnonex.obdatro.serviceMotion.Config;

/**
 * Wraps the bluetooth monitor and keeps a timer for re-enabling the adapter.
 */
public class BluetoothStates extends TimerCallback {
    private int enableTimerId;
    private BluetoothMonitor bluetooth;
    private TimerScheduler scheduler;
    private ConnectionEntry lastMacEntry;

    public BluetoothStates(BluetoothMonitor bluetooth,
                           TimerScheduler scheduler) {
        this.bluetooth = bluetooth;
        this.scheduler = scheduler;
        // Registered once here; every schedule and cancel call reuses the returned id.
        enableTimerId = scheduler.register(this, 2, "enableTimer");
    }

    /**
     * Called when the enable timer fires.
     */
    @Override
    public void onTimer(int timerId) {
        // When the timer fires, the adapter is switched off only if the monitor's last check found
        // it off.
        bluetooth.disableAdapterIfOwned();
    }

    public void close() {
        bluetooth.close();
    }

    public void start() {
        bluetooth.resetAdapter();
        // Arms the timer every time, unlike refreshTimer, which arms it only after a re-enable.
        scheduler.schedule(enableTimerId, 15000);
    }

    /// to make sure we don't get stuck with bluetooth inactive because some app disables it on its own
    public void refreshTimer() {
        if (bluetooth.ensureAdapterEnabled()) {
            scheduler.schedule(enableTimerId, 15000);
        }
    }

    public void stop() {
        scheduler.cancel(enableTimerId);
        bluetooth.disableAdapterIfOwned();
    }

    /**
     * The entry set here is the only one whose correlation the helpers will change; clearLastEntry
     * makes both helpers return false.
     */
    public void setLastEntry(ConnectionEntry lastEntry) {
        this.lastMacEntry = lastEntry;
    }

    public void clearLastEntry() {
        lastMacEntry = null;
    }

    /**
     * Returns true and raises the given entry's correlation only when a last entry is set and its
     * MAC address is equal to the given one. With no last entry it returns false and leaves
     * correlation unchanged.
     */
    public boolean maybeIncrementCorrelation(ConnectionEntry entry) {
        if (LogMsg.Mask.Bluetooth.log) Log.d("BluetoothStates", "maybeIncrCor lastMacEntry = " + lastMacEntry);
        if (lastMacEntry == null) {
            return false;
        } else if (lastMacEntry.macAddress.equals(entry.macAddress)) {
            entry.incrementCorrelation();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors maybeIncrementCorrelation but lowers the correlation, which can move the entry into
     * connectionState 8.
     */
    public boolean maybeDecrementCorrelation(ConnectionEntry entry) {
        if (LogMsg.Mask.Bluetooth.log) Log.d("BluetoothStates", "maybeDecrCor lastMacEntry = " + lastMacEntry);
        if (lastMacEntry == null) {
            return false;
        } else if (lastMacEntry.macAddress.equals(entry.macAddress)) {
            entry.decrementCorrelation();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Opens the RegisterBluetooth screen only when Config.isBluetoothRegister is set.
     */
    public static void startRegisterActivity(Activity activity) {
        if (Config.isBluetoothRegister) {
            activity.startActivity(new Intent(activity, RegisterBluetooth.class));
        }
    }



    public ConnectionEntry getLastEntry() {
        return lastMacEntry;
    }
}
