/*
 * Wakes the device periodically with a repeating alarm on the elapsed realtime clock, which fires
 * a broadcast. A receiver registered at runtime catches that broadcast, takes the shared wake lock
 * and posts MSG_SM_WAKEUP to CallbackMessageHandler, which then owns the lock. The alarm reaches
 * the receiver only after registerReceiver has been called. unregisterReceiver cancels the alarm
 * and unregisters once, guarded by the registered flag.
 */
package obdatro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;

public class SleepAlarmManager
{
    private final AlarmManager alarmManager;
    private final PendingIntent pendingIntent;
    private final BroadcastReceiver wakeReceiver;
    private final IntentFilter intentFilter;
    private Context context;
    private final String tag = "SleeepManager";
    private boolean registered;

    public SleepAlarmManager(Context c)
    {
	context = c;
	registered = false;

	alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	Intent intentToFire = new Intent();
	intentToFire.setAction("elnonex.INTENT_ACTION_ALARM");
	// The same action is used here and in the filter. With request code 0 and no flags, an equal
	// intent resolves to this same PendingIntent, so cancelAlarm removes the alarm that startAlarm
	// set.
	pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);

	intentFilter = new IntentFilter();
	intentFilter.addAction("elnonex.INTENT_ACTION_ALARM");
	wakeReceiver = new BroadcastReceiver()
	{

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
		ServiceMotion motion = ServiceMotion.getInstance();
		// When no service instance exists, the alarm is dropped without taking the wake lock.
		if (motion == null)
		    return;

		// The lock is taken before posting, so the CPU stays awake while the message waits. It
		// is released again if posting fails.
		WakeLockHelper.acquire();
		Message msg = Message.obtain();
		msg.what = CallbackMessageHandler.MSG_SM_WAKEUP;
		if(!CallbackMessageHandler.instance.sendMessage(msg))
		{
		    Log.e(tag,"sendMessage to callback failed");
		    WakeLockHelper.release();
		}
	    }
	};
    }

    public void registerReceiver()
    {
	context.registerReceiver(wakeReceiver, intentFilter);
	registered = true;
    }

    public void startAlarm()
    {
	// The first alarm fires 7000 ms from now on a clock that keeps counting during sleep. After
	// that it repeats every Config.AM_SLEEP_TIME*10 ms and wakes the device each time.
	long firstScan = SystemClock.elapsedRealtime() + 7000;
	alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstScan,
		Config.AM_SLEEP_TIME*10,  pendingIntent);
    }

    public void unregisterReceiver(Context c)
    {
	cancelAlarm();
	// Unregistering a receiver that is not registered throws IllegalArgumentException, so the flag
	// guards against a second call.
	if (registered)
	{
	    c.unregisterReceiver(wakeReceiver);
	    registered = false;
	}
    }

    public void cancelAlarm()
    {
	alarmManager.cancel(pendingIntent);
    }
}
