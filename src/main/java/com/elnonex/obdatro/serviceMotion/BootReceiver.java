/*
 * Starts a service through ApServiceCom with no binding and ReminderScreen.class when the
 * broadcast arrives, after calling ApConfig.getInstance(context). It does nothing when
 * Conf.isEnableAutoStart is false.
 */
package com.elnonex.obdatro.serviceMotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.obdatro.ApServiceCom;
import com.elnonex.obdatro.senseUsage.ReminderScreen;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent){
		if (Conf.isEnableAutoStart == false){
			return;
		}
		ApConfig.getInstance(context);
		ApServiceCom.startService(context, ApServiceCom.NO_BINDING, ReminderScreen.class);
	} 

}
