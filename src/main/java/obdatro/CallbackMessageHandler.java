/*
 * Serializes the program's events onto the looper given at construction and routes each by its
 * message code. Producers fill the static sample queues and post a code. Timer messages drain
 * those queues into MotionStates and the optional step and calibration consumers, and location
 * messages drain eventQueue through LocationStates. Most other codes become one
 * StateServer.process call with an EventType. Because the queues and instance are static, building
 * a new handler replaces what every other class reaches through them.
 */
package obdatro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;
import com.elnonex.obdatro.states.StateServer.StateMachine.EventType;

public class CallbackMessageHandler extends Handler {
	/**
	 * All codes share one switch, so each needs a distinct value in the low 16 bits:
	 * EVENT_SENSOR_NEWDATA is 1, EVENT_LOCATION_NEWDATA 2, EVENT_SENSOR_LAST 3 and EVENT_TIMER 32.
	 */
	public final static int		EVENT_SENSOR_NEWDATA 		= (1<<0|0);	// obsolete
	public final static int		EVENT_SENSOR_LAST     	 	= (1<<1|1);	// obsolete
	public final static int		EVENT_LOCATION_NEWDATA		= (1<<1|0);
	/**
	 * 1<<2|4 evaluates to 4, since that bit is already set.
	 */
	public final static int		EVENT_ACTIVITY_AVERAGE		= (1<<2|4);
	public final static int		EVENT_TIMER					= (1<<5|0);	// timers from scheduler
	public final static int		EVENT_SENSOR_TIMER			= (1<<5|1);	// deprecated
	/**
	 * 3<<5 is 96, so the MSG_SUC_ codes below run from 101 to 105, and the unnamed codes 97 and 98
	 * handled in the switch fall between them.
	 */
	public final static int		MSG_SM_WAKEUP    			= (3<<5);
	public final static int		MSG_ACTIVATE_SCREEN			= (1<<2|2);

	public final static int		MSG_SME_SCREEN_ON			= (1<<4|1);
	public final static int		MSG_SME_SCREEN_OFF			= (1<<4|2);
	public final static int   	MSG_SME_SMS_MSG				= (3<<4);
	public final static int		MSG_SUC_ACTIVATE			= (3<<5|6);
	public final static int		MSG_SUC_DEACTIVATE			= (3<<5|7);
	public final static int		MSG_SUC_SCREEN_RESTART		= (3<<5|5);
	public final static int		MSG_SUC_LOCK_OVERRIDE_STARTED= (3<<5|8);
	public final static int		MSG_SUC_ACTIVITY_PREEMPTED	= (3<<5|9);
	
	public final static int 	MSG_TEL_CELL_CHANGED		= 0x44;

	/**
	 * These evaluate to 100 and 99, next to MSG_SM_WAKEUP (96) and the unnamed 97 and 98.
	 */
	public final static int		MSG_CS_CONFIDENCE_INCREASE	= (3<<5)+4;
	public final static int		MSG_CS_CONFIDENCE_DECREASE	= (3<<5)+3;

	public static int			version	= 1;

	public final static int MSG_BLUETOOTH_EVENT				= (1<<2|1);

	/**
	 * Static so producers can enqueue without a handler reference; every constructor call replaces
	 * all three.
	 */
	public static DataBlock<LocationSample> 	eventQueue		= null;
	public static DataBlock<SensorSample> 		metricQueueA		= null;
	public static DataBlock<SensorSample> 		metricQueueB		= null;

	private Context 							context;
	private MotionDataWriter 							callbackInterface				= null;
	private LocationStates 						stateProcessor					= null;
	private MotionStates 							metricsManager					= null;
	/**
	 * Holds the most recently constructed handler; other classes post through it and must check it
	 * for null.
	 */
	public static CallbackMessageHandler 		instance						= null;
	private int									eventCount						= 0;
	private StepEventGenerator 					handlerM8						= null;
	private AccelCalibrator 					handlerM9						= null;
	private TimerScheduler						timers;
	private TimerScheduler						timerTable;

    final private String LOG_TAG="CallbackServer";

	public CallbackMessageHandler(Context context, MotionDataWriter callbackInterface, MotionDataWriter clientInterface, Looper looper, TimerScheduler timers,TimerScheduler timerTable) {        
		super(looper);
		this.context = context;
		this.callbackInterface = callbackInterface;
		instance = this;
		metricsManager = MotionStates.getInstance();

		// The step and calibration consumers stay null when disabled in Config, and every use
		// below checks for null.
		if(Config.m8Enabled)
			handlerM8 = StepEventGenerator.getInstance();
		if(Config.m9Enabled)
			handlerM9 = AccelCalibrator.getInstance();

		this.timerTable=timerTable;
		this.timers=timers;
		stateProcessor=LocationStates.getInstance();
		// The int passed as the fourth DataBlock argument depends on which interfaces are
		// non-null: 1024 for the sensor queues when callbackInterface is set, 3 for the location
		// queue when clientInterface is set, otherwise 0.
		int lsActivateLog=0;
		int  actActivateLog=0;
		if(callbackInterface!=null)
			actActivateLog=1024;
		if(clientInterface!=null)
			lsActivateLog=3;

		metricQueueA=new DataBlock<SensorSample>(SensorSample[].class,SensorSample.class,4,actActivateLog,4,this.context,callbackInterface);
		metricQueueA.allocate();
		metricQueueB=new DataBlock<SensorSample>(SensorSample[].class,SensorSample.class,4,actActivateLog,4,this.context,callbackInterface);
		metricQueueB.allocate();
		eventQueue = new DataBlock<LocationSample>(LocationSample[].class,LocationSample.class,5,lsActivateLog,1,this.context,callbackInterface);
		if(LogMsg.Mask.ToastMsgs.log)Toast.makeText(this.context, "exit CallbackMessageHandler()", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Only the low 16 bits choose the case; higher bits are ignored here but are passed
		// unmasked to TelephonyStates.handleCallState.
		switch (msg.what&0xFFFF) {
		case EVENT_TIMER: {
			boolean timerRet=false;
			// The scheduler handles the message before its flags are read; its return value is
			// only logged.
			timerRet=timers.handleTimerMessage(msg);
			if(LogMsg.Mask.UnfrequentMsg.log)Log.d(LOG_TAG,"received EVENT_TIMER res = "+timerRet+" msg.arg1 = "+msg.arg1+" timerName = "+timers.getName(msg.arg1)+" msg.obj = "+msg.obj);
			// The flags are bit-tested independently, so one timer can carry both the timeout bit
			// and the sample bit.
			int flags=timers.getTimerFlags(msg.arg1);
			// flag 1: timeout for the state server
			if((flags&1)==1) {
				// The timer index rides on the shared AC_TIMEOUT constant, so it must be set
				// immediately before process.
				EventType.AC_TIMEOUT.setId(msg.arg1);
				StateServer.getInstance().process(EventType.AC_TIMEOUT,-1);
			}
			// flag 8: collected sensor data to process
			if((flags&8)==8) {
				SensorSample sample;
				if(LogMsg.Mask.StateServer.log)Log.d(LOG_TAG,"timerEvent received timerName = "+timers.getName(msg.arg1));
				// Queue A feeds metrics plus the step and calibration consumers, while queue B
				// feeds only metrics; each is drained until poll returns null.
				while(null!= (sample=metricQueueA.queue.poll())) {
					if(Config.metricEnabled)
						metricsManager.processSample(sample);
					if(handlerM8!=null)
						handlerM8.onSample(sample);
					if(handlerM9!=null)
						handlerM9.onSample(sample);					
				} 
				while(null!= (sample=metricQueueB.queue.poll())) {
					if(Config.metricEnabled)
						metricsManager.processSample(sample);
				} 
			}
			// The timer's own callback runs after the samples are drained but before the states
			// are updated.
			if(msg.obj!=null)
				((TimerCallback)msg.obj).onTimer(msg.arg1);
			if((flags&8)==8) {
				// After a drained batch the states are recomputed once, and each step or
				// calibration consumer gets a null sample.
				metricsManager.updateStates();
				if(handlerM8!=null) {
					handlerM8.onSample(null);
				}
				if(handlerM9!=null) {
					handlerM9.onSample(null);
				}
			}
			break;
		}
		case EVENT_SENSOR_TIMER: {
			if(LogMsg.Mask.UnfrequentMsg.log)Log.d(LOG_TAG," EVENT_SENSOR_TIMERS is not supposed to be used");
			break;
		}
		case EVENT_LOCATION_NEWDATA: {
			LocationSample data;
			while(null!=(data=eventQueue.queue.poll())) {
				EventType evType=stateProcessor.process(data,eventQueue);
				if(LogMsg.Mask.LocationService.log)Log.i(LOG_TAG,"event after process event = "+evType.getCode());
			} 
			break;
		} 
		case EVENT_ACTIVITY_AVERAGE: {
			StateServer.getInstance().process(EventType.AC_SAMPLE_AVERAGE,-1); 			
			break;
		}
		// This case falls through, so EVENT_SENSOR_LAST logs both messages.
		case EVENT_SENSOR_LAST:
			if(LogMsg.Mask.UnfrequentMsg.log)Log.d(LOG_TAG," EVENT_SENSOR_LAST is deprecated");
		case EVENT_SENSOR_NEWDATA: {
				if(LogMsg.Mask.UnfrequentMsg.log)Log.d(LOG_TAG," EVENT_SENSOR is deprecated");
			break;
		}
		case MSG_BLUETOOTH_EVENT: {			
			Log.d(LOG_TAG,"received bluetooth event");
			// msg.obj must be a ConnectionEntry: a null obj throws NullPointerException at
			// eventId, and another type throws ClassCastException. Event ids other than 1 and 2
			// are dropped.
			ConnectionEntry entry=(ConnectionEntry)msg.obj;
			if(entry.eventId==1) {
				// The entry is attached to the event constant before process so the state server
				// can read it.
				EventType.BS_CONNECTED.setObj(msg.obj);
				StateServer.getInstance().process(EventType.BS_CONNECTED,-1);
			}
			else if(entry.eventId==2) {
				EventType.BS_DISCONNECTED.setObj(msg.obj);
				StateServer.getInstance().process(EventType.BS_DISCONNECTED,-1);
			} 
			break;
		}
		case MSG_SM_WAKEUP: {
			StateServer.getInstance().process(EventType.SM_WAKEUP,-1);
			break;
		} 
		case MSG_SUC_LOCK_OVERRIDE_STARTED: {
			StateServer.getInstance().process(EventType.SUC_LOCK_OVERRIDE_STARTED,-1);
			break;
		} 
		case MSG_SUC_ACTIVITY_PREEMPTED: {
			StateServer.getInstance().process(EventType.SUC_ACTIVITY_PREEMPTED,-1);
			break;
		} 
		case MSG_SUC_SCREEN_RESTART: {
			StateServer.getInstance().process(EventType.SUC_SCREEN_RESTART,-1);
			break;
		} 
		case MSG_SUC_ACTIVATE: {
			if(LogMsg.Mask.ErrorMsg.log)Log.d(LOG_TAG,"SUC_ACTIVATE from here is not supported it was designed to be activated only from stateServer");
			break;
		} 
		case MSG_SUC_DEACTIVATE: {
			if(LogMsg.Mask.ErrorMsg.log)Log.d(LOG_TAG,"SUC_DEACTIVATE from here is not supported");
			break;
		} 
		case MSG_SME_SMS_MSG: {
			StateServer.getInstance().process(EventType.SME_SMS_MSG,-1);	
			break;
		}
		case MSG_SME_SCREEN_ON: {
			StateServer.getInstance().process(EventType.SME_SCREEN_ON,-1);	
			break;
		} 
		case MSG_SME_SCREEN_OFF: {
			StateServer.getInstance().process(EventType.SME_SCREEN_OFF,-1);	
			break;
		} 
		// Confidence messages only record arg1 on the event constant; nothing is processed.
		case MSG_CS_CONFIDENCE_INCREASE: {
			EventType.CONFIDENCE_INCREASE.setId(msg.arg1);
			break;
		} 
		case MSG_CS_CONFIDENCE_DECREASE: {
			EventType.CONFIDENCE_DECREASE.setId(msg.arg1);
			break;
		} 
		case 0x41: 
		case 0x42:
		case 0x43:
		case 0x55: {
			TelephonyStates.handleCallState(msg.what);
			break;
		} 
		case MSG_TEL_CELL_CHANGED: {
			StateServer.getInstance().process(EventType.TEL_CELLCHANGED,-1);
			break;
		}

		case MSG_ACTIVATE_SCREEN: {
			StateServer.getInstance().changeColor(R.color.Purple);
			break;
		}

		// Code 97 always exits deep sleep first. In Bluetooth-based detection it then clears the
		// last entry; otherwise it reinitializes the scanner.
		case 97: {
			StateServer.getInstance().exitFromDeepSleep();
			ServiceMotion motion = ServiceMotion.getInstance();
			if(ApConfig.isBTbasedDetection) {
				if (motion.bluetoothStates != null)
					motion.bluetoothStates.clearLastEntry();
				break;
			}
			if (motion.bluetoothScanner != null)
				motion.bluetoothScanner.initService();
			break;
		}
		
		// Code 98 differs from 97 only in Bluetooth-based detection, where it clears the last
		// entry and re-arms the deep-sleep timer for Config.bsDeepSleepTime without exiting deep
		// sleep.
		case 98: {
			ServiceMotion motion = ServiceMotion.getInstance();
			if(ApConfig.isBTbasedDetection) {
				if (motion.bluetoothStates != null)
					motion.bluetoothStates.clearLastEntry();
				StateServer.timers.schedule(StateServer.bsDeepSleepTimer, Config.bsDeepSleepTime);
				break;
			}
			StateServer.getInstance().exitFromDeepSleep();
			if (motion.bluetoothScanner != null)
				motion.bluetoothScanner.initService();
			break;
		}

		default:
			break;
		}       
	}

}
