/*
 * Tracks call progress as a three-state machine held in static fields shared by all instances.
 * handleCallState takes codes 65 ringing, 66 off hook and 67 idle, forwards the matching event to
 * StateServer and counts calls that return to idle. The timer reports that count and resets it.
 */
package obdatro;

import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;

public class TelephonyStates extends TimerCallback
{
	public static enum TelephonyState
	{
		TEL_IDLE,
		TEL_MADE_CALL,
		TEL_RECEIVED_CALL
	}
	
	static TelephonyState telState = TelephonyState.TEL_IDLE;
	
	private static ServiceMotion service;
	private static TimerScheduler timers;
	private static int timerId;
	private static boolean started = false;
	private static int callCount; 
	
	public TelephonyStates(ServiceMotion service, TimerScheduler timers)
	{
		TelephonyStates.service = service;
		TelephonyStates.timers = timers;
		// Overwrites the static service, scheduler and timer id, so the most recently built
		// instance's values are used.
		timerId = timers.register(this, 2, "telStrenTimer");
	} 
	 
	public static void start()
	{
		if(started)		return;
		callCount = 0;
		telState = TelephonyState.TEL_IDLE;
		started = true;
	}
	
	public static void stop()
	{
		if(!started)	return;
		started =false;
	}
	
	@Override
	public void onTimer(int timerId)
	{
		if(LogMsg.Mask.ToastMsgs.log)	Toast.makeText(service, "telephonyStates count = " + callCount, Toast.LENGTH_LONG).show();
		if(LogMsg.Mask.UnfrequentMsg.log)	Log.i("TelephonyStates", "telephonyStates count = " + callCount);
		callCount = 0;
	}
	
	public static void handleCallState(int msgId)
	{
		switch (telState)
		{
		case TEL_IDLE:
			switch (msgId)
			{
			case 65:	// ringing
				StateServer.getInstance().process(StateServer.StateMachine.EventType.TEL_CALL_STATE_RINGING, -1);
				telState = TelephonyState.TEL_RECEIVED_CALL;
				break;
			case 66:	// off hook
				StateServer.getInstance().process(StateServer.StateMachine.EventType.TEL_CALL_STATE_OFFHOOK, -1);
				telState = TelephonyState.TEL_MADE_CALL;
				break;
			}
			break;
		
		case TEL_MADE_CALL:
		case TEL_RECEIVED_CALL:
			// Example: from TEL_IDLE, code 65 moves to TEL_RECEIVED_CALL. A later 67 sends
			// TEL_CALL_STATE_IDLE, returns to TEL_IDLE and adds 1 to callCount. Codes 65 or 66
			// during a call are ignored.
			if (msgId == 67)	// idle
			{
				StateServer.getInstance().process(StateServer.StateMachine.EventType.TEL_CALL_STATE_IDLE, -1);
				telState = TelephonyState.TEL_IDLE;
				callCount++;
			}
			break;
		}
	}
}
