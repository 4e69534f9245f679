/*
 * Keeps a process-wide map from device address to ConnectionEntry. At construction the map is
 * loaded from the Cache under "cached_macs_table", or starts empty. Lookups and bulk changes
 * synchronize on the map. onMacUpdated posts the map on the EventBus as a MacsTableUpdateEvent.
 * The manager, registered on the bus in its constructor, writes that map back to the cache in
 * onEventAsync, on a background thread. saveBdFile writes the cache's JSON to bdFile.txt.
 */
package obdatro;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.elnonex.commonlib.utils.Cache;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;
import com.elnonex.commonlib.utils.StringFile;
import com.elnonex.obdatro.events.MacsTableUpdateEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MacsTableManager {
    private Map<String, ConnectionEntry> macsTable;
    private static MacsTableManager instance;
    private String bdString;
    private StringFile bdFile;
    private Cache cache;
    private static Context context;
    /**
     * The TypeToken keeps the generic type so Gson can rebuild Map<String, ConnectionEntry> from
     * the cache.
     */
    private static final Type macsTableType = new TypeToken<Map<String, ConnectionEntry>>() {}.getType();


    /**
     * Double-checked creation: only the first caller's Context is kept, and later arguments are
     * ignored.
     */
    public static MacsTableManager getInstance(Context param) {
        if (instance == null) {
            synchronized (MacsTableManager.class) {
                if (instance == null) {
                    context = param;
                    instance = new MacsTableManager(param);
                }
            }
        }
        return instance;
    }

    private MacsTableManager(Context param) {
        EventBus.getDefault().register(this);
        try {
            bdFile = new StringFile("bdFile.txt");
            if (bdFile != null) {
                // init supplies the file's current contents; an IOException is only logged and
                // leaves bdString null.
                bdString = bdFile.init();
            } else bdString = null;
        } catch (IOException ex) {
            StackTraceLogger.getStackTraceString(ex, "bdFile open failed");
        }
        cache = com.elnonex.commonlib.utils.Cache.getInstance(param);
        macsTable = (Map<String, ConnectionEntry>) cache.getObject("cached_macs_table", macsTableType);
        if (macsTable == null) macsTable = new HashMap<>();
    }

    public void markAllInactive() {
        synchronized (macsTable) {
            for (Map.Entry<String, ConnectionEntry> entry : macsTable.entrySet()) {
                entry.getValue().isConnected = false;
            }
            // The static active count is zeroed inside the same lock as the flags.
            ConnectionEntry.activeConnectionCount = 0;
        }
    }

    /**
     * An existing entry is returned unchanged; name is used only when a new entry is created.
     */
    public ConnectionEntry getOrCreateMac(String macAddress, String name) {
        ConnectionEntry entry = null;
        synchronized (macsTable) {
            entry = macsTable.get(macAddress);
            if (entry == null) {
                entry = new ConnectionEntry(macAddress, name);
                macsTable.put(macAddress, entry);
            }
        }
        return entry;
    }

    /**
     * A device that is connected now, or null when none is.
     */
    public ConnectionEntry getConnectedEntry() {
        synchronized (macsTable) {
            for (ConnectionEntry entry : macsTable.values()) {
                if (entry.isConnected) {
                    return entry;
                }
            }
        }
        return null;
    }

    public void postTable(Map<String, ConnectionEntry> macsTable) {
        EventBus.getDefault().post(new MacsTableUpdateEvent(macsTable));
    }

    public void onEventAsync(MacsTableUpdateEvent event) {
        // Uses the static context saved by the first getInstance call.
        com.elnonex.commonlib.utils.Cache.getInstance(this.context).putObject("cached_macs_table", event.macsTable,macsTableType);
    }

    public void onMacUpdated(ConnectionEntry entry) {
        postTable(macsTable);
    }

    public void saveBdFile() {
        synchronized (macsTable) {
            if (bdFile != null) {
                // bdString is replaced with the cache's JSON before the file is closed with it.
                bdString = cache.getJson();
                if (LogMsg.Mask.UnfrequentMsg.log) {
                    Log.d("BluetoothService", "bluetooth receiver close bdString = " + bdString);
                }
                bdFile.close(bdString);
            }
        }
    }
}
