/*
 * Registers the Android accelerometer, gyroscope and optional extra sensors and puts each
 * accelerometer or gyroscope reading into a reusable slot of a DataBlock queue. The constructor
 * looks the sensors up. init must then supply the queues and handler. startAccel and startGyro
 * register the listeners, and stopAccel, stopGyro and stopService undo them. onSensorChanged also
 * times the first accelerometer samples to compute sampleAverage once and notifies the callback
 * handler when it is ready. It also asks the handler to drain a queue whenever that queue fills
 * while a logger is set. resetAveraging restarts the timing.
 */
package obdatro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.LimitMsg;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;
import com.elnonex.obdatro.serviceMotion.Config;

import java.util.List;

public class SensorReader implements SensorEventListener {
	
	private Context context; 
	private SensorManager sensorManager;
	private final String logTag = "RideSensors"; 
	private static SensorReader instance = null;
	private boolean sensorsFound = false;
	private volatile boolean accelActive = false;
	private Sensor magnetometer = null;
	private Sensor accelerometer = null;
	private Sensor gyroscope = null;
	private Sensor platformLinear = null;
	int pendingCount = 0;
	
	private DataBlock <SensorSample> accelQueue;
    private DataBlock <SensorSample> gyroQueue;
	private CallbackMessageHandler callbackHandler;
	private Handler handler;
	private float[] angles = new float[3];
	private float gravity[] = new float[3];
	private double lastTimestamp;
	private double lastAngle;
	/**
	 * gyroActive is static, so every instance shares it.
	 */
	public static boolean gyroActive = false;
	public boolean averageCalculated = false;
	/**
	 * sampleAverage is static and stays at 10 until the first measurement finishes.
	 */
	public static float sampleAverage = 10.0f;
	/**
	 * firstSampleTime, sampleCount and initSamples are guarded by this object's lock, which
	 * onSensorChanged and resetAveraging share.
	 */
	private long firstSampleTime = 0;
	private int sampleCount = 0;
	private int initSamples = 0;
	private int averageSampleLimit;
	/**
	 * accelRate starts at -1, the same value startAccel uses to ask for a Config-chosen delay.
	 * After that it holds the delay last registered.
	 */
	private int accelRate = -1;
	private boolean sensorsRegistered = false;
	private MotionDataWriter logger;

	/**
	 * initSensors runs here. init must still be called before startAccel or startGyro, because
	 * that is where the queues and handlers are set.
	 */
	public SensorReader(Context applicationContext, MotionDataWriter logger) {
		context = applicationContext;
		initSensors();
		instance = this;
		averageSampleLimit = 1000;
		this.logger = logger;
	}
	
	public static SensorReader getInstance() {
	    return instance;
	    
	}

	private void initSensors() {
		int res = 0;
		gravity[0] = 0; gravity[1] = 0; gravity[2] = SensorManager.GRAVITY_EARTH;
		lastTimestamp = 0.0d;
		angles[0] = 45.0f; angles[1] = 0.0f; angles[2] = 0.0f;
		lastAngle = 0.0d;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE); //This retrieves Android System's SensormManager to access the sensors.
		// System sensors
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		// When several sensors share a type, the last one listed is kept. res collects a bit for
		// the accelerometer plus every type code, and it is used only in logging and the toast.
		for (Sensor s : sensors) {
			switch (s.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				res |= 2; accelerometer = s; break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				// The break sits outside the if, so a disabled sensor type simply stays null.
				if (Config.magnetometerEnabled)
				    magnetometer = s; break;
			case Sensor.TYPE_GYROSCOPE:
				if (Config.gyroEnabled)
				     gyroscope = s; break;
			case Sensor.TYPE_LINEAR_ACCELERATION:
				if (Config.platformLinEnabled)
				    platformLinear = s; break;
			}
			res |= s.getType();
		}
		if (sensors.size() > 0)
			sensorsFound = true;
		// gyroscope is also null when Config disables it, so that case counts as a missing gyro
		// too.
		if (gyroscope == null)
			LimitMsg.GyroMissing.incLimitCount();
		if (LogMsg.Mask.StateServer.log) {
			Log.d(logTag, "initSensors result = " + res + " gyroSensor = "
					+ gyroscope + " accelerometer = " + accelerometer);
		}
		if (LogMsg.Mask.ToastMsgs.log)
			Toast.makeText(context, "result: " + res + "sensors size: " + sensors.size(), Toast.LENGTH_LONG).show();
	}
	
	public void startGyro() {
		if (gyroscope == null)
			return;
		// The queue is cleared even when the gyro is already running; the early return after it
		// prevents a second registration.
		gyroQueue.blockQueue.clear();//empty the gyroBlockQueue
		if (gyroActive)
			return;
		// reserve(3) and the rate choice run only on a fresh start. The slow flag gives GAME,
		// slowest alone gives NORMAL, and otherwise the rate is FASTEST.
		gyroQueue.blockQueue.reserve(3);
		if (Config.isSlowGyroRate)
			sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
		else if (Config.isSlowestGyroRate)
			sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
		else
			sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
		if (LogMsg.Mask.StateServer.log) {
			Log.d(logTag, "startGyro");
		}
		gyroActive = true;
	}
	
	public boolean  init(DataBlock <SensorSample> accelQueue, DataBlock <SensorSample> gyroQueue, Handler handler) {
		boolean res = true;
	    // callbackHandler is read from the static instance here, so CallbackMessageHandler must
	    // exist before init. The result is always true.
	    callbackHandler = CallbackMessageHandler.instance;
	    this.handler = handler;
		this.accelQueue = accelQueue;
		this.gyroQueue = gyroQueue;
		if (LogMsg.Mask.UnfrequentMsg.log)
			Log.d(logTag, "init res = " + res);
		return res;
	}
	
    /**
     * Passing -1 means the delay comes from Config: both slow flags give NORMAL, slow alone gives
     * GAME, otherwise NORMAL. Returns whether the accelerometer is currently registered.
     */
    public boolean startAccel(int rate) { 
    	if (LogMsg.Mask.StateServer.log)
    		Log.d(logTag, "startAccel");
	    // Either slow flag overrides the caller's rate with the Config choice.
	    if (Config.isSlowAccelRate || Config.isSlowestAccelRate)
	    	rate = -1;
	    // Cleared on every call, even when the registration is left as it is.
	    accelQueue.blockQueue.clear();
	    try {
	      	// A changed rate unregisters first, so the accelerometer is not left on at the old
	      	// rate.
	      	if (!accelActive || rate != accelRate ) {
	       		if (rate != accelRate)
	           		stopAccel();
        		accelQueue.blockQueue.reserve(3);
	       	    if (accelerometer != null) {
	       		    if (rate == -1) {
	       		    	if (Config.isSlowAccelRate && Config.isSlowestAccelRate)
			      	    	accelRate = SensorManager.SENSOR_DELAY_NORMAL;
	       		    	else if (Config.isSlowAccelRate)
				      	    accelRate = SensorManager.SENSOR_DELAY_GAME;
				        else
				      	    accelRate = SensorManager.SENSOR_DELAY_NORMAL;
				    } else
				    	accelRate = rate;
	       		    // accelActive becomes true only if registration succeeds, and that flag is
	       		    // what the method returns.
	       		    if (sensorManager.registerListener(this, accelerometer, accelRate)) {
	       		    	accelActive = true;
	       		    }
		        	if (LogMsg.Mask.UnfrequentMsg.log) 
				        Log.d(logTag, "registered row accel sensor rate = " + accelRate);
		       }
	       	   // The extra sensors always run at FASTEST. sensorsRegistered tells stopService to
	       	   // unregister them.
	       	   if (magnetometer != null) {
		      	   sensorManager.registerListener(this,  magnetometer,  SensorManager.SENSOR_DELAY_FASTEST);
		           sensorsRegistered = true;
		       }
		       if (platformLinear != null) {
		             sensorManager.registerListener(this, platformLinear, SensorManager.SENSOR_DELAY_FASTEST);
		             sensorsRegistered = true;
		       }
	        }	
	    } catch (Exception exc) {
	       	StackTraceLogger.getStackTraceString(exc, "failed startAccel()");
	       	if (LogMsg.Mask.ToastMsgs.log)
		       	Toast.makeText(context, "Exception statrtService: " + exc.getMessage(), Toast.LENGTH_LONG).show();
	    }
	    return accelActive;
    }
	public void stopAccel() {
		if (accelerometer == null || accelActive == false)
			return;
		if (LogMsg.Mask.StateServer.log)
			Log.d(logTag, "stopAccel");
		sensorManager.unregisterListener(this, accelerometer);
		accelActive = false;
		return;		
	}
	public void stopGyro() {
		if (gyroscope == null || gyroActive ==  false)
			return;
		if (LogMsg.Mask.StateServer.log) {
			Log.d(logTag, "stopGyro");
		}
		sensorManager.unregisterListener(this, gyroscope);
		gyroActive = false;
	}
	/**
	 * Exceptions from unregistering are logged, and shown as a toast when that mask is on, rather
	 * than thrown.
	 */
	public void stopService() {
		if (LogMsg.Mask.UnfrequentMsg.log)
			Log.d(logTag, "stopService");
	    try {
		   	stopAccel();
			// The extras are unregistered only if startAccel registered them.
			if (sensorsRegistered) {
			  	if (magnetometer != null)
				  sensorManager.unregisterListener(this, magnetometer);
				if (platformLinear != null)
				  sensorManager.unregisterListener(this, platformLinear);
				sensorsRegistered = false;
		    }
			stopGyro();
	    } catch (Exception exc) {
	    	StackTraceLogger.getStackTraceString(exc, "failed stopService()");
	    	if (LogMsg.Mask.ToastMsgs.log)
	    		Toast.makeText(context, "Exception stopService: " + exc.getMessage(), Toast.LENGTH_LONG).show();
	    }
	}
	
	public void resetAveraging() {
		// Takes the same lock as onSensorChanged, so a sample never sees a half-reset state.
		synchronized (this) {
			firstSampleTime = 0;
			averageCalculated = false;
			sampleCount = 0;
			initSamples = 0;
			if (LogMsg.Mask.UnfrequentMsg.log)
				Log.i("RideSensors", "exit startAveraging isAverageCalculated = " + averageCalculated + " initSamples = "
					+ initSamples + " firstSampleTime = " + firstSampleTime + " sampleAverageCount");
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	 	// Readings that arrive while both flags are false are dropped.
	 	if (!accelActive && !gyroActive)
	    	return;
		SensorSample sample = null;
	   	int type = event.sensor.getType();
    	DataBlock <SensorSample> dataBlock = null;
    	if (type == Sensor.TYPE_ACCELEROMETER) {
    		sample =  accelQueue.getNext();
    		dataBlock = accelQueue;
    	} else if (type == Sensor.TYPE_GYROSCOPE) {
			 sample = gyroQueue.getNext();
			 dataBlock = gyroQueue;
    	}
    	// sample is null for any other type, such as magnetometer or linear readings, and when
    	// getNext returns null; those readings are dropped.
    	if (sample == null) 
    		return;
    	
       	sample.fill(event, type);
       	synchronized (this) {
    	   	// The first 20 accelerometer samples are a warm-up. The 20th timestamp starts the
    	   	// measured span, while sampleCount keeps counting from the very first sample.
    	   	if (firstSampleTime == 0) {
	        	if (type == Sensor.TYPE_ACCELEROMETER) {
	        		initSamples++;
	        		if (initSamples == 20)
	        			firstSampleTime = sample.timestamp;
	    		}
			   	if (LogMsg.Mask.UnfrequentMsg.log) 
					Log.i("RideSensors", "isAverageCalculated = " + averageCalculated + " initSamples = " + initSamples + " firstSampleTime = " + firstSampleTime
				    		+ " sampleCnt = " + sampleCount);
	    	}
       	
	   	   	if (!averageCalculated) {
				if (type == Sensor.TYPE_ACCELEROMETER) {
			   		sampleCount++;
			   		// Setting averageCalculated stops further counting, so the value holds until
			   		// resetAveraging.
			   		if (sampleCount == averageSampleLimit) {
			      		averageCalculated = true;
					    // The long division truncates before the float division. Example: a span
					    // of 19,600,000,000 over 1000 - 20 = 980 intervals gives 20,000,000, then
					    // 20.0.
					    sampleAverage = (sample.timestamp - firstSampleTime)/(averageSampleLimit - initSamples)/1000000.0f;
					    if (LogMsg.Mask.UnfrequentMsg.log)
					    	Log.i("RideSensors", "isAverageCalculated = " + averageCalculated + " sampleAverage = " + sampleAverage + " ");
					    // EVENT_ACTIVITY_AVERAGE tells the callback handler that the average is ready.
					    if (!callbackHandler.sendEmptyMessage(CallbackMessageHandler.EVENT_ACTIVITY_AVERAGE))
						    Log.e(logTag, "sendEmptyMessage to callback failed");
					}
				}
	   	   	}
		}
        if (logger != null) {
            // dataBlock is set whenever sample is, so it is not null here. A full queue is handed
            // to the handler as message 10 with arg1 -1, so handler must have been set by init.
            if (dataBlock.blockQueue.isFull()) {
				Message message= Message.obtain();
				message.what = 10;
				message.arg1 = -1;
				message.obj = dataBlock;
				handler.sendMessage(message);
            }
        }
	}

	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy) {
		// The whole callback is off unless Config enables it.
		if (!Config.onAccuracyChangeEnabled)
			return;
		int type = sensor.getType();
	    // Any sensor type except orientation sends MSG_ACTIVATE_SCREEN. The accuracy switch below has no
	    // effect.
	    if (type != Sensor.TYPE_ORIENTATION) {
	    	if (!callbackHandler.sendEmptyMessage(CallbackMessageHandler.MSG_ACTIVATE_SCREEN))
	    		Log.e(logTag, "sendEmptyMessage to callback failed");
	    }
	    if (LogMsg.Mask.UnfrequentMsg.log) {
	    	Log.d(logTag, "onAccuracy changed type = " + type + " accuracy = " + accuracy);
	    	if (type == Sensor.TYPE_ACCELEROMETER) {
	    		switch (accuracy) {
	    		case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
	    		    break;
	    		case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
	    			break;
	    		case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
	    			break;
	    		case SensorManager.SENSOR_STATUS_UNRELIABLE:
	    			break;
	    		}
	    	}
	    }
	}
}
