/*
 * Watches bluetooth broadcasts for one Android context and turns ACL connect and disconnect events
 * into ConnectionEntry updates, which it posts to CallbackMessageHandler. The constructor
 * publishes itself in the static instance and takes the default adapter and the MacsTableManager.
 * initService builds the IntentFilter and receiver and then calls startService to register them,
 * so createReceiver must run before startService can register anything. The receiverRegistered
 * flag guards registration and also makes the receiver ignore events. adapterEnabled remembers
 * whether the adapter was already on before this class asked for it, so disableAdapterIfOwned
 * turns off only an adapter that this class switched on.
 */
package obdatro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.utils.LogMsg;

import java.util.UUID;

/**
 * Listens for bluetooth connection and adapter state events and reports them.
 */
public class BluetoothMonitor {
    /**
     * Running number added to the debug toasts for non-connection events; createReceiver and close
     * reset it to zero.
     */
    private int toastCount;
    private static final String TAG = BluetoothMonitor.class.getName();
    BroadcastReceiver receiver;
    Context context;
    /**
     * Static so that enableAdapter works without an instance; each constructor call overwrites it
     * with the default adapter.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private MacsTableManager connectionTracker;
    IntentFilter intentFilter;
    /**
     * True when the last check found the adapter on or turning on; false means this class
     * requested enable, and disableAdapterIfOwned may switch the adapter off again. It starts
     * true, so nothing is disabled before the first check.
     */
    private boolean adapterEnabled = true; //makes sure that we are still enabling and disabling only what we ask for,
    // rather than what we get.

    public static BluetoothMonitor instance;

    /**
     * Stores this object in the static instance before anything else, so the most recently built
     * monitor is the one published.
     */
    public BluetoothMonitor(Context context) {
        instance = this;
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectionTracker = MacsTableManager.getInstance(context);
        if (LogMsg.Mask.UnfrequentMsg.log)
            Log.d(TAG, "BEGIN mAcceptThread");
    }

    /**
     * Clears the registration flag first so that the guard in startService passes, then builds a
     * fresh receiver and filter and registers them.
     */
    public void initService() {
        receiverRegistered = false;
        createReceiver();
        if (LogMsg.Mask.UnfrequentMsg.log) Log.d(TAG, " bluetooth initService");
        startService();
    }

    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID appUuid = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    /**
     * Builds the filter for device found, ACL connect, disconnect and disconnect-request events
     * and adapter state changes, and builds the receiver that handles them; it registers nothing
     * itself.
     */
    void createReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        toastCount = 0;
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (LogMsg.Mask.Bluetooth.log) Log.d(TAG, " bluetooth onReceive entry");

                /*
                 * if we are not supposed to be enabling this
                 */
                if (!receiverRegistered) {
                    // Drops broadcasts that arrive while the flag is cleared, such as one already
                    // queued when stopService ran.
                    return;
                }
                boolean reportEvent = true;
                String deviceName;
                String macAddress;
                String action = intent.getAction();
                BluetoothDevice remoteDevice =
                        (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Adapter state broadcasts carry no device, so they are filed under the name and
                // address "None".
                if (remoteDevice != null) {
                    deviceName = remoteDevice.getName();
                    macAddress = remoteDevice.getAddress();
                } else {
                    deviceName = "None";
                    macAddress = "None";
                }
                //check to see if we have the MAC in the connection table, create it if it is not there
                ConnectionEntry entry = connectionTracker.getOrCreateMac(macAddress, deviceName);
                // Every handled broadcast stamps the time on its entry, including events that are
                // not forwarded.
                entry.eventTime = System.currentTimeMillis();

                //check for state event, recording an event id per adapter state
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing state extra yields ERROR, which leaves the entry's previous
                    // eventId in place.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF: {
                            // STATE_OFF records 8 and at once asks the adapter to turn back on.
                            entry.eventId = 8;
                            bluetoothAdapter.enable();
                            break;
                        }
                        case BluetoothAdapter.STATE_TURNING_ON:
                            entry.eventId = 64;
                            break;
                        case BluetoothAdapter.STATE_ON:
                            entry.eventId = 32;
                            break;
                        // Turning off records 16 and requests enable without waiting for
                        // STATE_OFF.
                        case BluetoothAdapter.STATE_TURNING_OFF: {
                            entry.eventId = 16;
                            bluetoothAdapter.enable();
                            break;
                        }
                        case BluetoothAdapter.ERROR:
                            break;
                    }
                }

                // connection state 8 is set when the correlation falls below the low threshold
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    // The isConnected flag stops repeated connect broadcasts for one device from
                    // being counted twice. An entry in state 8 is never counted here.
                    entry.eventId = 1;
                    if (!entry.isConnected && entry.connectionState != 8) {
                        entry.isConnected = true;   //for connections tracking
                        ConnectionEntry.activeConnectionCount++;
                    }
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    // The count drops only for an entry that is currently counted, so a disconnect
                    // with no earlier connect cannot push the count below zero through this path.
                    entry.eventId = 2;
                    if (entry.isConnected && entry.connectionState != 8) {
                        entry.isConnected = false;
                        ConnectionEntry.activeConnectionCount--;
                    }
                } else {
                    if (LogMsg.Mask.Bluetooth.log) {
                        Log.d(TAG, "non connection event bluetooth receiver :" + deviceName + " " + macAddress + " " +
                                " action = " + action + " correlation = " + entry.correlation);
                        if (Conf.isToastDebug()) {
                            Toast.makeText(BluetoothMonitor.this.context, "bluetooth receiver : " + deviceName + " " + macAddress + " " +
                                    toastCount++ + "  action = " + action + " correlation = " + entry.correlation, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Every other action, including adapter state changes that just set an
                    // eventId, is stored but not forwarded.
                    reportEvent = false;
                }
                if (LogMsg.Mask.Bluetooth.log) {
                    Log.d(TAG, "bluetooth receiver :  correlation = " + entry.correlation + " name = " + deviceName + " address = " + macAddress +
                            " action = " + action + " activeConnectionCount = " + ConnectionEntry.activeConnectionCount + " isConnected = " + entry.isConnected
                            + " eventId = " + entry.eventId);
                    if (Conf.isToastDebug()) {
                        Toast.makeText(BluetoothMonitor.this.context, "bluetooth receiver : " + deviceName + " " + macAddress + " correlation = " +
                                entry.correlation + "  action = " + action, Toast.LENGTH_SHORT).show();
                    }
                }
                // The tracker is told about every event, reported or not, before the early return
                // below.
                connectionTracker.onMacUpdated(entry);
                if (!reportEvent) {
                    return;
                }
                // The payload is the shared entry object itself, so the handler sees any later
                // change to that same entry.
                Message msg = Message.obtain();
                msg.what = CallbackMessageHandler.MSG_BLUETOOTH_EVENT; // connection change
                msg.obj = entry;
                // A false result is only logged; the event is not retried.
                if (!CallbackMessageHandler.instance.sendMessage(msg)) {
                    Log.e(TAG, "sendMessage to callback failed");
                }
            }
        };
    }

    /**
     * Records whether the adapter was on before the cycle, then requests disable and enable back
     * to back. Afterwards adapterEnabled is false only if bluetooth was off or turning off
     * beforehand.
     */
    public void resetAdapter() {
        int state = bluetoothAdapter.getState();
        if (state == BluetoothAdapter.STATE_ON ||
                state == BluetoothAdapter.STATE_TURNING_ON) {
            adapterEnabled = true;
        } else {
            adapterEnabled = false;
        }
        // Both calls are requests that return at once; the resulting state changes arrive later as
        // ACTION_STATE_CHANGED broadcasts.
        bluetoothAdapter.disable();
        bluetoothAdapter.enable();
    }

    /**
     * Returns true only when it had to request enable, meaning the adapter was off or turning off.
     * BluetoothStates uses that result to arm its timer that turns the adapter back off.
     */
    public boolean ensureAdapterEnabled() {
        int state = bluetoothAdapter.getState();
        if (state == BluetoothAdapter.STATE_ON ||
                state == BluetoothAdapter.STATE_TURNING_ON) {
            adapterEnabled = true;
            return false;
        } else {
            adapterEnabled = false;
            bluetoothAdapter.enable();
            return true;
        }
    }

    /**
     * Switches the adapter off only when the last check found it off, so an adapter that was
     * already on is left alone.
     */
    public void disableAdapterIfOwned() {
        if (!adapterEnabled) {
            bluetoothAdapter.disable();
        }
    }


    /**
     * Returns without doing anything when bluetooth-based detection is off in ApConfig or the
     * receiver is already registered. It is synchronized with stopService, so the flag and the
     * registration change together.
     */
    public synchronized void startService() {
        if (LogMsg.Mask.UnfrequentMsg.log) Log.d(TAG, " bluetooth startService");
        if (!ApConfig.isBTbasedDetection || receiverRegistered) {
            return;
        }

        // The tracker marks its entries inactive before the receiver is registered, so this
        // happens before any new event is handled.
        connectionTracker.markAllInactive();
        context.registerReceiver(receiver, intentFilter);
        // The adapter is cycled after the receiver is registered, and the flag is set only after
        // both steps are done.
        resetAdapter();
        receiverRegistered = true;
    }

    /**
     * Volatile because onReceive reads it without holding the lock that startService and
     * stopService take.
     */
    private volatile boolean receiverRegistered = false;
    /**
     * Returns early when not registered, so a second call does not reach unregisterReceiver, which
     * throws for a receiver that is not registered. Otherwise it turns off an adapter this class
     * switched on and then unregisters.
     */
    public synchronized void stopService() {
        if (!receiverRegistered) {
            return;
        }
        if (LogMsg.Mask.UnfrequentMsg.log) Log.d(TAG, " bluetooth stopService");
        disableAdapterIfOwned();
        context.unregisterReceiver(receiver);
        receiverRegistered = false;
    }

    public void onStopped() {

    }

    /**
     * Returns at once when receiver is already null, so only the first call does the work. Because
     * close discards the receiver and filter, initService must run again before the monitor can
     * listen. The tracker saves its file here.
     */
    public synchronized void close() {
        if (LogMsg.Mask.UnfrequentMsg.log) Log.d(TAG, "bluetooth receiver close entry");
        if (receiver == null) {
            return;
        }
        stopService();
        receiver = null;
        intentFilter = null;
        toastCount = 0;
        connectionTracker.saveBdFile();
        onStopped();
    }

    /**
     * Static helper that fetches the default adapter itself if no monitor has set it; passing
     * false does nothing.
     */
    public static void enableAdapter(boolean enableAdapter) {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (enableAdapter) {
            bluetoothAdapter.enable();
        }
    }

}
