/*
 * Unless ApConfig.disableSenseUsageAp is set, closes the running ServiceMotion's client handler
 * and Bluetooth scanner when the broadcast arrives. It does nothing when no fully started service
 * instance exists.
 */
package com.elnonex.obdatro.serviceMotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnonex.commonlib.appmanagement.ApConfig;

public class ShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent){
		
		if (ApConfig.disableSenseUsageAp == true){
			return;
		}
		ServiceMotion instance = ServiceMotion.getInstance();
		if (instance != null){
			if (instance.clientServerHdl != null){
				instance.clientServerHdl.close();
			}
			if (instance.bluetoothScanner != null){
				instance.bluetoothScanner.close();
			}
		}
	}

}
