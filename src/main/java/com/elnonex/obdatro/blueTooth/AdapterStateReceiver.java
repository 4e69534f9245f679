/*
 * Declares a broadcast receiver that takes no action on any broadcast it gets.
 */
package com.elnonex.obdatro.blueTooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdapterStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Adapter state changes are ignored
    }

}
