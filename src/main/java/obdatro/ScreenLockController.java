/*
 * Runs the lock screen as a hierarchical state machine whose states are the constants of
 * LockState, each with an optional parent. handleEvent stores the event and passes it to the
 * current leaf state, and a leaf forwards events it does not handle to its parent. A transition
 * first calls exitUpTo, which runs onExit from the leaf up to a shared ancestor, and then
 * enterState, which runs onEnter on each listed state. The constructor sets the static power
 * manager, timer, restart timer id and instance, and it must run before any state reads them. The
 * restart cycle is: a timeout, then an ordered-broadcast check for a foreground activity, then a
 * restart and a reschedule if nothing answered.
 */
package obdatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;
import com.elnonex.obdatro.states.StateServer.StateMachine.EventType;

public class ScreenLockController {
	
	LockStateContext stateContext;
	
	/**
	 * These are static because the enum state bodies cannot reach a controller instance. A second
	 * constructor call replaces them.
	 */
	private static PowerManager powerManager;
	private static TimerScheduler timer;
	private static int restartTimerId; 
	
	/**
	 * This is only read by the log line in enterState.
	 */
	static StateServer.StateMachine.EventType latestEvent;
	/**
	 * This is the most recently constructed controller. The broadcast result callback uses it to
	 * feed SUC_SCREEN_RESTART back into the machine.
	 */
	static ScreenLockController instance= null;
	
	public ScreenLockController(ServiceMotion c, MotionCommands sm, TelephonyMonitor telephonyMonitor, TimerScheduler timer) {
		stateContext=new LockStateContext(this, c, sm, telephonyMonitor);
		powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
		instance = this;
				
		ScreenLockController.timer = timer;
		// The timer is registered once. The returned id is used for schedule and cancel, and it is
		// compared with the eventId of AC_TIMEOUT events.
		ScreenLockController.restartTimerId = timer.register(null, 3, "restartActivityTimer");		 
	}
	


	/**
	 * The method is synchronized, so a state's onEvent and any transition it makes finish before
	 * the next event is handled.
	 */
	public synchronized void handleEvent(EventType event)
	{
		latestEvent = event;
		// The state is read at call time. The handler may replace stateContext.state, and the log
		// below then shows the new state.
		stateContext.state.onEvent(stateContext, event);
		
		if (LogMsg.Mask.SUC.log)Log.i("SenseUsageControl", "process exit stateM.state = "+stateContext.state);
	}	
	
	/**
	 * The final receiver passed to sendOrderedBroadcast runs after all other receivers, on
	 * CallbackMessageHandler.instance, and the initial result code is 0.
	 */
	protected static void checkForegroundActivity(Context c)
	{
		if(LogMsg.Mask.SUC.log)Log.d("SenseUsageControl","start checking for Activity in foreground");
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.parkcall.android.FOREGROUND_CHECK");
		// an activity in the foreground answers the ordered broadcast with a non-zero result code
		c.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// This is the code left by the last receiver that set one. If no receiver set a
				// code, it is still the initial 0.
				int res=getResultCode();
				
				if ( res != 0 )
				{
					if (LogMsg.Mask.SUC.log)
						Log.d("SenseUsageControl", "An activity caught the broadcast, result "+res );
					
					return;
				}
				
				if(LogMsg.Mask.SUC.log)Log.d("SenseUsageControl","No activity catched the broadcast.");			
				instance.handleEvent(EventType.SUC_SCREEN_RESTART); 
			}
		}, CallbackMessageHandler.instance, 0, null, null);
	}

	
	/**
	 * Holds the current leaf state and the service and command objects that the states act on.
	 */
	public static class LockStateContext
	{
		ServiceMotion motion;  // reference to service
		/**
		 * This always holds the deepest active state, because enterState stores the last state it
		 * is given.
		 */
		LockState state;
		private LockState prevState;
		MotionCommands motionCommands;
		TelephonyMonitor telephonyMonitor;

		LockStateContext(ScreenLockController sl, ServiceMotion sc, MotionCommands sm, TelephonyMonitor telephonyMonitor){
			motion=sc;
			motionCommands=sm;
			telephonyMonitor=telephonyMonitor;
			state=LockState.LOCK_SCREEN_NOT_ACTIVATED;
		}
		
		/**
		 * The state field is set to the last argument before any onEnter runs, and states are
		 * entered from outer to inner. Example: enterState(LOCK_SCREEN_ACTIVE,
		 * LOCK_SCREEN_ACTIVE_ON) sets state to ACTIVE_ON, runs ACTIVE's no-op onEnter, then
		 * ACTIVE_ON's onEnter starts the activity. An empty argument list throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private synchronized void enterState(LockState... enterStates) {
			prevState = state;

			state = enterStates[enterStates.length-1] ;

			for (LockState s:enterStates) {
				s.onEnter(this);
			}

			if (LogMsg.Mask.SUC.log)Log.d("SenseUsageControl", "enterState prevState = "+ prevState +"-->" + " currentState = " + state  +" latestEvent = "+latestEvent);			
		}
		
		/**
		 * Calls onExit from lockState upward through its parents, and includes common. common must
		 * be lockState or one of its ancestors, or the walk reaches a null parent and throws
		 * NullPointerException.
		 */
		private void exitUpTo(LockState lockState, LockState common) {
			LockState exStateName = lockState;

			while (true) {
				exStateName.onExit(this);

				if (exStateName == common)
					break;

				exStateName = exStateName.parent;
			}
		}

		
		public static enum  LockState {
			LOCK_SCREEN_NOT_ACTIVATED(null, 0) {

				@Override
				void onEnter(LockStateContext sc) {
					return;
				}

				@Override
				void onEvent(LockStateContext sc, EventType event) {
					switch (event) {
					case SUC_ACTIVITY_PREEMPTED:
						sc.enterState(LOCK_SCREEN_ACTIVE,LOCK_SCREEN_ACTIVE_TEMP_PREEMPTED);
						break;
					case SUC_ACTIVATE:
					case SUC_ACTIVATE_TEMP_FINISHED:	
						// With no monitor, or with callState 3, the lock is shown at once.
						// Otherwise the machine waits in TEMP_PREEMPTED until TEL_CALL_STATE_IDLE.
						if(sc.telephonyMonitor==null || sc.telephonyMonitor.callState==3)
							sc.enterState(LOCK_SCREEN_ACTIVE,LOCK_SCREEN_ACTIVE_ON);
						else
							sc.enterState(LOCK_SCREEN_ACTIVE,LOCK_SCREEN_ACTIVE_TEMP_PREEMPTED);
						break;		
					default:
						break;
					}
				}
			}, 
			
			LOCK_SCREEN_NOT_ACTIVATED_TEMP_PREEMPTED(LOCK_SCREEN_NOT_ACTIVATED,5) {
				
				@Override
				void onEnter(LockStateContext sc) {
					return;
				}
				
				@Override
				void onEvent(LockStateContext sc,EventType event) {
					switch (event) {
					case SUC_ACTIVATE_TEMP_FINISHED:
						// When the screen is on, both states are exited, and their onExit methods
						// are no-ops. The machine then goes to TEMP_FINISHED without starting the
						// activity. When the screen is off, the event is handled as a plain
						// SUC_ACTIVATE by the parent.
						if (powerManager.isScreenOn()) 
						{
							sc.exitUpTo(sc.state, LOCK_SCREEN_NOT_ACTIVATED);
							sc.enterState(LOCK_SCREEN_ACTIVE,LOCK_SCREEN_ACTIVE_TEMP_FINISHED);
						} 
						else {
							parent.onEvent(sc, EventType.SUC_ACTIVATE);
						}
						break;
					default:
						// The parent handles the remaining events, for example SUC_ACTIVATE or
						// SUC_ACTIVITY_PREEMPTED.
						parent.onEvent(sc, event);
					}
				}
			},
			
			/**
			 * This is the top active state. Child states forward unhandled events here, and only
			 * SUC_DEACTIVATE causes a transition.
			 */
			LOCK_SCREEN_ACTIVE(null,1) {

				@Override
				void onEvent(LockStateContext sc,EventType event) {
					switch (event) {
					case SUC_DEACTIVATE:
						sc.exitUpTo(sc.state, LOCK_SCREEN_ACTIVE);
						sc.enterState(LOCK_SCREEN_NOT_ACTIVATED);
						break;					
					default:
						break;
					}
				}
				
				@Override
				void onExit(LockStateContext sc) {
					// Leaving the active branch stops the restart cycle.
					ScreenLockController.timer.cancel(restartTimerId);
					return;
				};
			},
			
			LOCK_SCREEN_ACTIVE_TEMP_FINISHED(LOCK_SCREEN_ACTIVE,2) {

				@Override
				void onEvent(LockStateContext sc,EventType event) {
					switch (event) {
					case SUC_DEACTIVATE:
						// activityIntent is static and reused, so every start sets "finish"
						// explicitly. Here it is true, and ACTIVE_ON sets it to false.
						ServiceMotion.activityIntent.putExtra("finish",true);
						sc.motion.startActivity(ServiceMotion.activityIntent);
						
						sc.exitUpTo(sc.state, LOCK_SCREEN_ACTIVE);					
						// Landing in NOT_ACTIVATED_TEMP_PREEMPTED lets a later
						// SUC_ACTIVATE_TEMP_FINISHED with the screen on return straight to
						// TEMP_FINISHED.
						sc.enterState(LOCK_SCREEN_NOT_ACTIVATED, LOCK_SCREEN_NOT_ACTIVATED_TEMP_PREEMPTED);
						break;
					case SME_SCREEN_ON:
					case SME_SCREEN_OFF:  
						
						// This moves to a sibling state without exitUpTo. That skips only
						// TEMP_FINISHED's no-op onExit.
						sc.enterState(LOCK_SCREEN_ACTIVE_ON);
						break;
					default:
						parent.onEvent(sc, event);
					}
				}
			},
			
			
			LOCK_SCREEN_ACTIVE_TEMP_PREEMPTED(LOCK_SCREEN_ACTIVE,3) {

				@Override
				void onEvent(LockStateContext sc,EventType event) {
					switch (event) {
					case TEL_CALL_STATE_IDLE:
						// This constant does not override onExit, so this call runs the no-op
						// default.
						onExit(sc);
						sc.enterState(LOCK_SCREEN_ACTIVE_ON);
						break;							
					default:
						parent.onEvent(sc, event);
					}
				}
			},
			
			LOCK_SCREEN_ACTIVE_ON(LOCK_SCREEN_ACTIVE,4) {

				@Override
				void onEnter(LockStateContext sc) {
					// Entering this state shows the activity. The restart timer is scheduled only
					// by SUC_SCREEN_RESTART.
					ServiceMotion.activityIntent.putExtra("finish",false);
					sc.motion.startActivity(ServiceMotion.activityIntent);
				}
				
				@Override
				void onExit(LockStateContext sc) {
					ScreenLockController.timer.cancel(restartTimerId);
					return;
				};
				
				@Override
				void onEvent(LockStateContext sc,EventType event) {
					switch (event) {
					case AC_TIMEOUT:
						if (LogMsg.Mask.SUC.log) Log.i("SenseUsageControl", "timer expired");
						// All timers share AC_TIMEOUT, so only the timeout whose eventId matches
						// the restart timer starts the foreground check.
						if (event.eventId==restartTimerId) 
						{
							checkForegroundActivity(sc.motion);							
						}				
					break;
					case SUC_SCREEN_RESTART: 
						if(LogMsg.Mask.SUC.log) Log.i("SenseUsageControl", "before starting UnlockingScreen activity");							
						ServiceMotion.activityIntent.putExtra("finish",false);
						sc.motion.startActivity(ServiceMotion.activityIntent);
						
						// This closes the loop: the timeout leads to checkForegroundActivity, and
						// if no activity answers, SUC_SCREEN_RESTART arrives here again.
						ScreenLockController.timer.schedule(restartTimerId, 300);
						break;
					case SUC_DEACTIVATE:
						ServiceMotion.activityIntent.putExtra("finish",true);
						sc.motion.startActivity(ServiceMotion.activityIntent);
						
						// Both ACTIVE_ON and ACTIVE run onExit here, so the restart timer is
						// cancelled twice.
						sc.exitUpTo(sc.state, LOCK_SCREEN_ACTIVE);

						sc.enterState(LOCK_SCREEN_NOT_ACTIVATED);
					break;
					case SUC_ACTIVITY_PREEMPTED:
						// enterState runs no exits, so the timer is cancelled here before moving
						// to the sibling state.
						onExit(sc);
						sc.enterState(LOCK_SCREEN_ACTIVE_TEMP_PREEMPTED);
						break;
					case SUC_LOCK_OVERRIDE_STARTED:	
						onExit(sc);
						sc.enterState(LOCK_SCREEN_ACTIVE_TEMP_FINISHED);				
						break;

					default:
						// Other events go to ACTIVE, which acts only on SUC_DEACTIVATE.
						// SUC_DEACTIVATE is already handled above.
						parent.onEvent(sc, event);
					}
				}
			},
	
			;
			
			
			public int getCode() {
				return code;
			}

			int code;
			LockState parent;

			/**
			 * parent is null for the two top states. The hierarchy is at most two levels deep.
			 */
			LockState (LockState p, int hc) {
				parent = p;
				code=hc;
			}

			abstract void onEvent(LockStateContext sc, EventType event);

			void onEnter(LockStateContext motionContext) {};	
			void onExit(LockStateContext motionContext) {};		

		}
	}
}
