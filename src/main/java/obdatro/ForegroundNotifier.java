/*
 * Moves the service into and out of foreground state through whichever API the platform offers,
 * found by reflection at construction. startForeground and stopForeground are preferred and looked
 * up as a pair. If either is missing, setForeground is used together with a NotificationManager
 * notify or cancel, and if neither API exists the constructor throws IllegalStateException.
 * postTripNotification builds a notification that opens the main activity and hands it to
 * postNotification, and stopForegroundCompat reverses it.
 */
package obdatro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elnonex.obdatro.AppIf;
import com.elnonex.obdatro.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ForegroundNotifier {
    private NotificationManager 	notificationManager;
    private Method 					setForegroundMethod;
    private Method 					startForegroundMethod;
    private Method 					stopForegroundMethod;
    /**
     * The same id is used to post and to cancel, so stopping removes exactly the notification that
     * was posted.
     */
    private int   					notificationId=1234;
    private Service 				service;
    private final Class<?>[] 		booleanParamTypes = new Class[] { boolean.class };
    private final Class<?>[] 		startParamTypes = new Class[] { int.class,Notification.class};
    private final Class<?>[] 		stopParamTypes = new Class[] { boolean.class};

    /**
     * The argument arrays are allocated once and refilled on every invocation.
     */
    private Object[] 				boolArgs = new Object[1];
    private Object[] 				startArgs = new Object[2];
    private Object[] 				stopArgs = new Object[1];

    
    public ForegroundNotifier(Service service) {
    	this.service=service;
    	notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
    	try {
    		// getMethod finds public methods, inherited ones included. Both must resolve;
    		// otherwise both references are cleared and setForeground is tried.
    		startForegroundMethod = service.getClass().getMethod("startForeground", startParamTypes);
    		stopForegroundMethod = service.getClass().getMethod("stopForeground", stopParamTypes);
    		return;
    	} catch (NoSuchMethodException e) {
            startForegroundMethod = stopForegroundMethod = null;    		
    	}
	    try {
	        setForegroundMethod = service.getClass().getMethod("setForeground", booleanParamTypes);
	        return;
		}
			
        catch (NoSuchMethodException e) {
        }
        // Reached only when neither startForeground nor setForeground exists.
        throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");        
    }
  
    /**
     * Reflection failures are logged as warnings and swallowed, so callers never learn that the
     * call had no effect.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }    
	
    void postNotification(Notification notification ) {
        // Use startForeground if it is available.
        if (startForegroundMethod != null) {
            // The arguments follow startForeground(int, Notification).
            startArgs[0] = notificationId;
            startArgs[1] = notification;
            invokeMethod(startForegroundMethod, startArgs);
            return;
        }

        // Fall back on the old API.
        boolArgs[0] = Boolean.TRUE;
        // setForeground takes no notification, so this path posts the notification separately
        // after entering foreground.
        invokeMethod(setForegroundMethod, boolArgs);
        notificationManager.notify(notificationId, notification);       
    }
      
    public void stopForegroundCompat() {
        // Use stopForeground if it is available.
        if (stopForegroundMethod != null) {
            // stopForeground(true) also removes the notification, so this path needs no separate
            // cancel.
            stopArgs[0] = Boolean.TRUE;
            invokeMethod(stopForegroundMethod, stopArgs);
            return;
        }
        // Fall back on the old API, cancelling before changing the foreground state.
        notificationManager.cancel(notificationId);
        boolArgs[0] = Boolean.FALSE;
        invokeMethod(setForegroundMethod, boolArgs);
    }   
    
    public void postTripNotification() {
        int icon = R.drawable.icon_statnotification;        // icon from resources
        CharSequence tickerText = "Start sensing car";              // ticker-text
        long when = System.currentTimeMillis();             // notification time
        CharSequence contentTitle = "TripSense - Trips";   // expanded message title
        CharSequence contentText = "Show scores";      		// expanded message text
        Intent notificationIntent = AppIf.get().getMainActivityIntent(service);
        
        // Request code and flags are both 0, so the platform can hand back an existing matching
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);
        Notification notification = new Notification(icon, tickerText, when);
        notification.setLatestEventInfo(service, contentTitle, contentText,contentIntent);
        postNotification(notification);

    }
}
