/*
 * Runs the motion-tracking background service. onStartCommand picks the activity intent on every
 * call, and on the first start only it builds the components in initComponents, starts the
 * callback and data-log threads, and then starts the subsystems. Config flags decide which
 * components exist, so many fields stay null and later steps check for null. Components share the
 * sdCardCSV and excelLogger writers, which can be one object. instance is published only after a
 * complete start and cleared at the end of onDestroy, which stops the components, then the
 * threads, then the writers.
 */
package com.elnonex.obdatro.serviceMotion;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;
import com.elnonex.commonlib.utils.ThreadLocked;
import com.elnonex.obdatro.AppCallback;
import com.elnonex.obdatro.AppIf;
import com.elnonex.obdatro.client.NetworkConService;
import com.elnonex.obdatro.demonstration.ControlService;
import com.elnonex.obdatro.senseUsage.ReminderScreen;
import com.elnonex.obdatro.states.StateServer;

import obdatro.AccelCalibrator;
import obdatro.BluetoothMonitor;
import obdatro.BluetoothStates;
import obdatro.CallbackMessageHandler;
import obdatro.DataLogHandler;
import obdatro.DialogHost;
import obdatro.ForegroundNotifier;
import obdatro.GeolocationService;
import obdatro.LocationStates;
import obdatro.MotionCommands;
import obdatro.MotionDataWriter;
import obdatro.MotionLifecycle;
import obdatro.MotionStates;
import obdatro.Placeholder;
import obdatro.ScreenLockController;
import obdatro.SensorReader;
import obdatro.SmsReceiver;
import obdatro.StepEventGenerator;
import obdatro.StopDetector;
import obdatro.TelephonyMonitor;
import obdatro.TelephonyStates;
import obdatro.TimerScheduler;
import obdatro.WakeLockHelper;
import obdatro.WifiReceiver;

public class ServiceMotion extends Service{

	/**
	 * Set only at the end of a complete startCommandCompact. It blocks a second setup in
	 * onStartCommand and tells onDestroy whether screenReceiver was registered.
	 */
	private boolean started = false;
	public BluetoothMonitor bluetoothScanner = null;
	BluetoothStates auxStates = null;
	private GeolocationService locationScanner = null;
	private StopDetector gpsMotionControl = null;
	private SensorReader sensorReader = null;

	/**
	 * Null when ExcelAccelLoc logging is off or media is unavailable, and then every component
	 * built with it receives null.
	 */
	public MotionDataWriter sdCardCSV = null;
	private final String logTag = "ServiceMotion";

	/**
	 * The same object as sdCardCSV unless ExcelLoc logging replaces it with a separate writer.
	 */
	private MotionDataWriter excelLogger = null;
	
	
	private StepEventGenerator m8Handler;
	
	public LocationStates locationStates;
	public MotionStates sensorStates;
	private DataLogHandler dataLogHandler;
	public volatile Handler sMTH;
	private TimerScheduler sensorThreadHandler, timerThreadHandler = null;
	/**
	 * Stays null until onStartCommand finishes a complete start; volatile so other threads see the
	 * published reference.
	 */
	private static volatile ServiceMotion instance = null;
	public StateServer stateServer;
	private ThreadLocked arThreadLocked, eThreadLocked,  locThreadLocked, stateThreadLocked;
	public MotionCommands serviceOper;
	public ScreenLockController senseUsageControl;
	private SmsReceiver smsReceiver;
	private AccelCalibrator  m9Handler;
	private MotionLifecycle cleanupTask;
	
	private TelephonyStates telephonyStates;
	private ForegroundNotifier elnonexScreens;
	private NetworkConService networkConService;
	public volatile TelephonyMonitor telephonyMonitor;
	public AppCallback clientServerHdl = null;
	
	/**
	 * Rebuilt on every onStartCommand, including calls that arrive after the service has started.
	 */
	public static Intent activityIntent;
	public Handler launchActivityHdl;
	public PowerManager pm;
	public Config config;
	private WifiReceiver wifiReceiver;
	public Placeholder unlockScreenQueue;

	/**
	 * Tells the state server when the screen turns on or off, through the callback thread.
	 */
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CallbackMessageHandler.instance.sendEmptyMessage(Intent.ACTION_SCREEN_ON.equals(intent.getAction())
					? CallbackMessageHandler.MSG_SME_SCREEN_ON : CallbackMessageHandler.MSG_SME_SCREEN_OFF);
		}
	};
	
	/**
	 * Returns null before a complete start and after onDestroy, so callers such as
	 * ShutdownReceiver must check for null.
	 */
	public static ServiceMotion getInstance(){
		return instance;
	}
	
	
	/**
	 * Builds the components without starting them, in dependency order: the location thread and
	 * its TimerScheduler handlers first, then the writers, then the state holders that take those
	 * writers and handlers. Which components exist follows the Config and LogMsg flags.
	 */
	void initComponents(){
		markNum = 0;
		config = new Config(this);
		config.getPrefs(this);
		
		// Started first because both TimerScheduler handlers are bound to this thread's looper.
		locThreadLocked = new ThreadLocked(-19, TimerScheduler.class.getName()); 
		locThreadLocked.startLocked();
		sensorThreadHandler = new TimerScheduler(CallbackMessageHandler.EVENT_TIMER, locThreadLocked.myLooper);
		// Without the timer thread option, timerThreadHandler stays null and is passed as null to
		// CallbackMessageHandler.
		if (Config.isUseTimerThread){
			timerThreadHandler = new TimerScheduler(CallbackMessageHandler.EVENT_SENSOR_TIMER, locThreadLocked.myLooper);
		}
        if (LogMsg.Mask.ExcelAccelLoc.log){
        	sdCardCSV = excelLogger =  new MotionDataWriter(this);
	        // Example: with ExcelAccelLoc on and media missing, both writers drop back to null,
	        // and createWriter below is skipped.
	        if (!sdCardCSV.isMediaAvailable()){
		    	sdCardCSV = excelLogger = null;
		    }
         }
        if (sdCardCSV != null){
  			sdCardCSV.createWriter();
  		}
		cleanupTask = new MotionLifecycle();
		if (LogMsg.Mask.ExcelLoc.log){
			// With both logging masks on, this replaces the shared writer, so location logging and
			// sensor logging go to two separate writers.
			excelLogger = new  MotionDataWriter(this);
			if (excelLogger != null){
				excelLogger.createWriter();
			}
		}
		
		if (Config.isLocServiceSupported){
			// Without location support, locationStates stays null and MotionCommands receives
			// null.
			locationScanner = new GeolocationService(this, excelLogger);
			locationStates = new LocationStates(this, locationScanner, excelLogger,  MotionDataWriter.FlushMode.ST_FLUSH);
		}
		
		
		if (Config.isBSassistedDetection){
			bluetoothScanner = new BluetoothMonitor(this);
			bluetoothStates = new BluetoothStates(bluetoothScanner, sensorThreadHandler);
		}
		
			// Always created, unlike most components here, so networkConService.start always runs
			// in startSubsystems.
			networkConService = new NetworkConService(this);
		wifiReceiver = new WifiReceiver(this);
		serviceOper = new MotionCommands(cleanupTask, locationStates);
		
		WakeLockHelper.init(this);
		stateServer = new StateServer(this, serviceOper, sensorThreadHandler, sdCardCSV);

		// Either flag is enough to create both telephony objects; otherwise telephonyMonitor stays
		// null and is passed as null to ScreenLockController.
		if (Config.isRFtrackingSupported  ||  Config.acceptCallsWhileLocked){
			telephonyMonitor = new TelephonyMonitor(this, serviceOper, stateServer, sdCardCSV, MotionDataWriter.FlushMode.ST_BUFFER, sensorThreadHandler);
			telephonyStates = new TelephonyStates(this, sensorThreadHandler);
		}

		senseUsageControl = new ScreenLockController(this, serviceOper, telephonyMonitor, sensorThreadHandler);
		// Registered with the state server before it starts, as are smsReceiver and sensorStates.
		stateServer.add(senseUsageControl);
		gpsMotionControl = new StopDetector(this, stateServer, locationScanner, serviceOper);
		
		smsReceiver = new SmsReceiver(this, stateServer, serviceOper); 
		stateServer.add(smsReceiver);
		
		sensorReader = new SensorReader(this, sdCardCSV);
		if (Config.metricEnabled){
			sensorStates = new MotionStates(this, sdCardCSV, stateServer, MotionDataWriter.FlushMode.ST_BUFFER, sensorThreadHandler); 
			stateServer.add(sensorStates);
		}
		if (Config.m8Enabled){
			m8Handler = new StepEventGenerator(sdCardCSV, MotionDataWriter.FlushMode.ST_BUFFER);
		}
		if (Config.m9Enabled){
			m9Handler = new AccelCalibrator(sdCardCSV, MotionDataWriter.FlushMode.ST_BUFFER);
		}
		if (LogMsg.Mask.UnfrequentMsg.log){
		 	Log.d(logTag, "acquiring lock isSleeping = " + Config.isSleepingMode);
		}
}
	/**
	 * Starts only what initComponents created; each null check skips a feature disabled in Config.
	 * The readers need dataLogHandler, so this runs after it is built.
	 */
	void startSubsystems(){
		 
		if (telephonyMonitor != null){
			// TelephonyStates is started statically, and only when the monitor exists, because
			// both were created under the same flags.
			TelephonyStates.start();
			telephonyMonitor.startService();
			}
		if (bluetoothScanner != null){
        	bluetoothScanner.initService();
		}
         
    	if (smsReceiver != null){
    		smsReceiver.initReceivers();
    	}
    	
    	if (sensorReader != null){
    		// The queues are static members of CallbackMessageHandler, which startCommandCompact
    		// builds before calling this method.
    		sensorReader.init(CallbackMessageHandler.metricQueueA, CallbackMessageHandler.metricQueueB, dataLogHandler);
    	}
         
         if (locationScanner != null){
        	 locationScanner.init(CallbackMessageHandler.eventQueue, dataLogHandler);
        	 
         }
         if (gpsMotionControl != null){
        	 gpsMotionControl.start();
         }
       	// Runs without a flag check and starts the accelerometer at the fastest rate SensorManager
       	// offers.
       	SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_FASTEST);
         
         if (wifiReceiver != null){
        	 wifiReceiver.register();
			// clientServerHdl exists only when Config.clientEnabled is set; the fixed message code
			// tells the client that Wi-Fi registration has happened.
			if (clientServerHdl != null){
				clientServerHdl.sendEmptyMessage(16);
			}
         }
         if (Config.USE_SCREEN_RECEIVER){
        	 IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        	 screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        	 registerReceiver(screenReceiver, screenFilter);
         }
         if (networkConService != null){
        	 networkConService.start();
         	 if (clientServerHdl != null){
         		// A second fixed code signals the client after the network connection service
         		// starts.
         		clientServerHdl.sendEmptyMessage(8);
         	 }
          }    
     }
		
		
	/**
	 * Does no setup, since everything happens in onStartCommand. A service that is only bound
	 * therefore has none of its components.
	 */
	public void onCreate(){

		if (LogMsg.Mask.ToastMsgs.log){
			Toast.makeText(this, "ServiceMotion onCreate was called", Toast.LENGTH_SHORT).show();
			}
	}


	/**
	 * Needs this order: components first, then the callback thread and its CallbackMessageHandler,
	 * then the data-log thread, then the client and the state server, and finally startSubsystems,
	 * which uses dataLogHandler and the static queues.
	 */
	void startCommandCompact(){
		initComponents();
		if (LogMsg.Mask.UnfrequentMsg.log){
			Log.d(logTag, "startCommandCompact (after init)");
		}

		arThreadLocked = new ThreadLocked(-19, ServiceMotion.class.getName());
		
		// Shows dialogs on the main thread; msg.what is passed to DialogHost.showDialog as the
		// dialog to show.
		launchActivityHdl = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				DialogHost.showDialog(msg.what);
			}
		};
		
		// If the callback thread fails to start, this returns with started still false. The
		// components from initComponents, including the running location thread, stay built, and
		// instance is never published.
		if (!arThreadLocked.startLocked()){
			return;
		}

		// Built on the callback thread's looper with both TimerScheduler handlers. No reference is
		// kept here; later code reaches it through its static members.
		new CallbackMessageHandler(this, sdCardCSV, excelLogger, arThreadLocked.myLooper,
				sensorThreadHandler, timerThreadHandler);
		
		eThreadLocked = new ThreadLocked(10, DataLogHandler.class.getName());
		eThreadLocked.startLocked();
		dataLogHandler = new DataLogHandler(this, sdCardCSV, excelLogger, eThreadLocked.myLooper);
		if (Config.clientEnabled){
			// Created before startSubsystems, which sends messages to clientServerHdl when it is
			// non-null.
			clientServerHdl = AppIf.get().clientInit(this);
		}
		stateServer.start();
		startSubsystems();

		if (LogMsg.Mask.UnfrequentMsg.log){
			Log.d(logTag, "Started Service");
			}
		if (LogMsg.Mask.ToastMsgs.log){
			Toast.makeText(this, "Started Service", Toast.LENGTH_SHORT).show();
			}

		started = true;

		
	}
	


	/**
	 * Lets a client in the same process get the service object directly; its fields may still be
	 * null if no start command has completed.
	 */
	public class ServiceBinder extends Binder {

		public ServiceMotion getService() {

			return ServiceMotion.this;

		}

	}
	

	/**
	 * Always returns START_STICKY. Example: an intent whose ACTIVITY_NAME names ControlService
	 * sets collorDisplay true and controlAp false, while a null intent, a missing extra or any
	 * other class name selects ReminderScreen with the opposite flags.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);
		Class<?> intentClass = null;
		String activityName = null;
        try{
  		  // Android passes a null intent when it restarts a sticky service, so this case falls
  		  // through to ReminderScreen.
  		  if (intent == null){
  			Log.e(logTag, "intent = null");  
  		  }
  		  else if (intent.hasExtra("ACTIVITY_NAME")){
  			activityName = intent.getStringExtra("ACTIVITY_NAME");
  			if (activityName !=null){
  				intentClass = Class.forName(activityName);
  			}
  	      }
	      if ( (activityName != null)  &&  (intent != null)  &&  
	    		  (intentClass != null)  &&  
	    		  (intentClass.getName().equals(ControlService.class.getName())) ){
	    	  	Config.collorDisplay = true;
	    	  	Config.controlAp = false;
	      }
	      else{
		  	   	intentClass = ReminderScreen.class;
		  	   	Config.collorDisplay = false;
		  	   	Config.controlAp = true;
	      }
       }
       catch (ClassNotFoundException fe){
    	   // An unloadable class name falls back to ReminderScreen, and both Config flags keep
    	   // their previous values.
    	   StackTraceLogger.getStackTraceString(fe, logTag);
    	   intentClass = ReminderScreen.class;
       }
       
       if (intentClass != null){    
    	   Log.d(logTag, "intentClass.getName = " + intentClass.getName() + 
       			   " Config.controlAp = " + Config.controlAp );
       }
       // activityIntent is rebuilt on every start command. CLEAR_TOP with SINGLE_TOP reuses an
       // existing instance of the activity, and NEW_TASK is required when starting an activity
       // from a service.
       activityIntent = new Intent(this, intentClass);
       activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | 
    		   Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (LogMsg.Mask.UnfrequentMsg.log){
			Log.d(logTag, "Starting the Service - onStartCommand");
			}

		if (LogMsg.Mask.ToastMsgs.log){
			Toast.makeText(this, "Starting the Service", Toast.LENGTH_SHORT).show();
			}

		// Later start commands only refresh activityIntent and skip setup.
		if (started) {
			return START_STICKY;
			}

		if (Conf.isEnableElnonexScreens){
			// Created before setup but used only after a complete start.
			elnonexScreens = new ForegroundNotifier(this);
		}

		startCommandCompact();
		// A setup that stopped early publishes nothing and posts no notification.
		if (!started) {
			return START_STICKY;
		}
		if (Conf.isEnableElnonexScreens){
			elnonexScreens.postTripNotification();
		}
		// Published last, so getInstance never returns a service whose startup ended early.
		instance = this;
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;

	}
	/**
	 * Initialized with the service object, so onBind always returns the same binder.
	 */
	private final IBinder binder = new ServiceBinder();

	/**
	 * Stops the producers first (sensors, receivers, location and telephony), then the state
	 * holders and the state server, and then the threads they post to. Writers are closed after
	 * the try block.
	 */
	public void onDestroy() {
		
		super.onDestroy();
		

		if (LogMsg.Mask.UnfrequentMsg.log){
			Log.d(logTag, "onDestroy entry");
			}

		// An exception ends the remaining steps in this block but is caught, so the cleanup task,
		// the writer closing and the foreground stop below still run.
		try {
			if (sensorReader != null) {
				sensorReader.stopService();
				sensorReader = null;
				}
			if (gpsMotionControl != null){
				gpsMotionControl.stop();
				gpsMotionControl = null;
			}

			if (smsReceiver != null){
				smsReceiver.unregisterReceivers();
				smsReceiver = null;
			}
			if (bluetoothScanner != null){
				bluetoothScanner.close();
				bluetoothScanner = null;
			}
			if (bluetoothStates != null){
				bluetoothStates.stop();
				bluetoothStates.close();
				bluetoothStates = null;
			}

			if (smsReceiver != null){
				smsReceiver.shutdown();
				smsReceiver = null;
			}

		
			if (wifiReceiver  != null){
				wifiReceiver.unregister();
				wifiReceiver = null;
			}
			if (Config.USE_SCREEN_RECEIVER && started){
				// Guarded by started because the receiver is registered only during a complete
				// start, and Android throws when unregistering a receiver that was never
				// registered.
				unregisterReceiver(screenReceiver);
			}
			if (networkConService != null){
				networkConService.stop();
				networkConService = null;
			}
			serviceOper.stopGps();
			locationScanner = null;

			if (telephonyMonitor != null) {
				telephonyMonitor.stopService();
				telephonyMonitor = null;
				}
			if (telephonyStates != null) {
				TelephonyStates.stop();
				telephonyStates = null;
			}

			if (sensorStates != null) {
				sensorStates.release();
			}
			if (m8Handler != null){
				m8Handler.reset();
			}

			// The state server stops before the threads, and the threads stop after the components
			// that post to them.
			if (stateServer != null) {
				stateServer.stop();
			}
			if (arThreadLocked != null){
				arThreadLocked.stopThread();
			}
			if (eThreadLocked != null){
				eThreadLocked.stopThread();
			}
			if (stateThreadLocked != null){
				stateThreadLocked.stopThread();
			}
			if (locThreadLocked != null){
				locThreadLocked.stopThread();
			}
			if (clientServerHdl != null){
				clientServerHdl.close();
			}
		} 
		catch (Exception e) {
			if (LogMsg.Mask.ToastMsgs.log){
				Toast.makeText(this, "We ignore these exception since the service is terminated "
									+ e.getMessage(), Toast.LENGTH_LONG).show();
				}
			StackTraceLogger.getStackTraceString(e, "we ignore these exception");
			}
		// Started after the try block so that it runs even if a shutdown step threw.
		if (cleanupTask != null){
			cleanupTask.start();
		}
		// When one writer serves both roles, it is first closed with all three queues; the next
		// two calls then pass the metric queues and the event queue separately.
		if ((sdCardCSV != null)  &&  (excelLogger != null)  &&  (sdCardCSV == excelLogger)){
			sdCardCSV.closeWriter(CallbackMessageHandler.metricQueueA,
								  CallbackMessageHandler.metricQueueB,
								  CallbackMessageHandler.eventQueue);
		}
        if (sdCardCSV != null){
        	sdCardCSV.closeWriter(CallbackMessageHandler.metricQueueA,
        			CallbackMessageHandler.metricQueueB,null);
        }
		if (excelLogger != null){
			excelLogger.closeWriter(null, null, CallbackMessageHandler.eventQueue);
		}

		// A service that was only bound never made the notifier.
		if (Conf.isEnableElnonexScreens && elnonexScreens != null){
			elnonexScreens.stopForegroundCompat();
		}
		
		
		if (LogMsg.Mask.ToastMsgs.log){
			Toast.makeText(this, "Stopping the Service", Toast.LENGTH_SHORT).show();
			}
		// Cleared last, so during shutdown getInstance still returns this service.
		instance = null;
	}

	public int markNum;
	public Handler stateServerHdl;
	public BluetoothStates bluetoothStates = null;
}
