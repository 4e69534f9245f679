/*
 * Forwards Wi-Fi broadcasts to ServiceMotion's clientServerHdl. It sends message 8 when a
 * network-state change reports a connected network, and message 16 when the supplicant reports a
 * connection. register installs one receiver and sets wifiActive; unregister removes it and clears
 * the flag. Broadcasts that arrive while inactive are ignored.
 */
package obdatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;

public class WifiReceiver {

    private BroadcastReceiver receiver;

    private ServiceMotion motion;

    /**
     * Gates register, unregister and the handling of each broadcast.
     */
    private boolean wifiActive;

    public WifiReceiver(ServiceMotion motion) {
        this.motion = motion;
    }

    public void register() {
        // A repeated register() keeps the registered receiver, so unregister() can remove it.
        if (wifiActive) return;
        // Register for broadcasts on Wifi state change
        IntentFilter filter = new IntentFilter();

        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (LogMsg.Mask.UnfrequentMsg.log) {
                    Log.d("WifiService", "wifi intent received");
                }
                // Broadcasts that arrive after unregister has cleared the flag are dropped.
                if (!wifiActive) return;
                String action = intent.getAction();
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo info = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info.isConnected()) {
                        // With no handler set, the message is skipped without error.
                        if (motion.clientServerHdl != null)
                            motion.clientServerHdl.sendEmptyMessage(8);
                    }
                } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                    boolean connected = intent
                            .getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    if (connected) {
                        if (motion.clientServerHdl != null)
                            motion.clientServerHdl
                                    .sendEmptyMessage(16);
                    }
                }
            }
        };
        // Registers only when inactive, so no registration is added twice.
        if (!wifiActive) {
            motion.registerReceiver(receiver, filter);
        }
        wifiActive = true;
    }

    public synchronized void unregister() {
        if (wifiActive) motion.unregisterReceiver(receiver);
        // The flag is cleared even when already inactive, so repeated unregister calls do nothing
        // more.
        wifiActive = false;
    }

}
