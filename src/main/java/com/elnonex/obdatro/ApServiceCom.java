/*
 * Starts, binds to and stops the ServiceMotion background service, and keeps a reference to its
 * running instance for callers. startService can bind first through one shared connection, then
 * starts the service with the name of an activity class as an extra. stopService stops it, drops
 * that binding and clears the reference. The reference is filled only by the connection callback,
 * so getServiceObj returns null until a bound start has connected, and again after a stop or a
 * service death. Start and stop are synchronized on the class, so they never interleave.
 */
package com.elnonex.obdatro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;

public final class ApServiceCom {

    public static int NO_BINDING = 1;
    public static int BINDING = 2;

    private static ServiceConnection serviceConnection = null;

    /**
     * Casts the binder to ServiceMotion.ServiceBinder to reach the running instance, which then
     * becomes visible through getServiceObj.
     */
    static class ServiceConnectionImpl implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            motionService = ((ServiceMotion.ServiceBinder)service).getService();

            if (LogMsg.Mask.UnfrequentMsg.log) {
                Log.i("service connection", "Connected");
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            // This is only called when the service dies
            motionService = null;
            if (LogMsg.Mask.UnfrequentMsg.log) {
                Log.i("service connection", "Disconnected");
            }
        }
    };

    /**
     * Volatile because it is written by the connection callback and read by getServiceObj from any
     * thread without the class lock.
     */
    private static volatile ServiceMotion motionService = null;

    public static synchronized void startService(Context context, int bindMode,
                                                 Class<?> activityClass) {
        ApConfig apConfig = ApConfig.getInstance(context);
        // When the config disables the feature, nothing is bound or started.
        if (apConfig.disableSenseUsageAp)  return;

        if (LogMsg.Mask.UnfrequentMsg.log) {
            Log.i("ApServiceCom", "startService mode = " + bindMode);
        }

        // Only BINDING binds; NO_BINDING or any other value goes straight to the plain start.
        if (bindMode == BINDING) {
            // Reuses one connection object, so stopService unbinds exactly what was bound.
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnectionImpl();
            }
            if (!context.bindService(new Intent(context, ServiceMotion.class), serviceConnection,
                    Context.BIND_AUTO_CREATE))  {  // create the service if it is not running
                if (LogMsg.Mask.ToastMsgs.log) {
                    Toast.makeText(context, "Can not bind to the service", Toast.LENGTH_LONG).show();
                }
                // A failed bind skips the start as well.
                return;
            }
        }

        // Start the service, telling it which activity to open
        Intent intent = new Intent(context, ServiceMotion.class);
        intent.putExtra("ACTIVITY_NAME", activityClass.getName());
        ComponentName serviceComp = context.startService(intent);
        if (serviceComp == null) {
            if (LogMsg.Mask.ToastMsgs.log) {
                Toast.makeText(context, "Service can not be connected", Toast.LENGTH_LONG).show();
            }
        } else {
            if (LogMsg.Mask.ToastMsgs.log) {
                Toast.makeText(context, "connected service = " + serviceComp.getClassName(),
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    public static synchronized void stopService(Context context, int mode) {
        if (!context.stopService(new Intent(context, ServiceMotion.class))) {
            if (LogMsg.Mask.ToastMsgs.log) {
                Toast.makeText(context, "The service already stopped",
                        Toast.LENGTH_LONG).show();
            }
        }

        // A bound start is unbound too, or the binding keeps the service running.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        // Service will die. So set the connection to null
        motionService = null;
    }

    public static ServiceMotion getServiceObj() {
        return motionService;
    }

}
