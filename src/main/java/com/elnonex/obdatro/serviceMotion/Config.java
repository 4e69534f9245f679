/*
 * Holds the motion service's tuning values and feature switches as static fields that the rest of
 * the service reads directly, filled from the app's default shared preferences. Constructing a
 * Config records the singleton, binds the preference store to both preferences and debugSettings,
 * and hands it to Register.init. getPrefs must come after the constructor, because it reads every
 * key through debugSettings. getPrefs overwrites the fields in a fixed order, counts the enabled
 * metrics, pushes several thresholds into ScoringLevel and builds the LogMsg mask. Until getPrefs
 * runs, readers see the field initializers, and setCalibrated writes its one flag back to storage.
 */
package com.elnonex.obdatro.serviceMotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.scoring.ScoringLevel;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;

/**
 * Every setting is a static field shared across the process; an instance only gives access to
 * getPrefs, and each construction replaces the static preference handles.
 */
public final class Config {
	
	/**
	 * Gates two debug-only steps in getPrefs: reading logMasks from storage, and restoring three
	 * variance thresholds when minVarStat is negative.
	 */
	public static boolean enableDebugSettings = false;
	public static boolean isHideColors;
	/**
	 * Refers to the same object as debugSettings once the constructor has run; setCalibrated and
	 * the maxSpeedChange check write through it, so both fail while it is still null.
	 */
	private static SharedPreferences  preferences;
	
	public static SharedPreferences debugSettings;
	/**
	 * Only debugSettingsLogMasks takes the literal; logMasks starts at 0 and is set in getPrefs,
	 * or keeps its old value when neither debug settings nor logcat are enabled.
	 */
	public static long logMasks, debugSettingsLogMasks = 268303488L;
	/**
	 * Application context saved at the start of each getPrefs call for the toasts it shows; null
	 * before the first call.
	 */
	private static Context appContext;
	
	// All time stamps are converted to seconds with  this coefficient:
	public final static float NS2S = 1.0f/1000000000.0f;	

	/**
	 * LOG_ON is a constant true, so every flag below set from LOG_ON is true and every one set
	 * from !LOG_ON is false.
	 */
	public final static boolean LOG_ON = true;
	// Logging messages to console based on the level ---------
	public final static int LOGF = 1; // Fatal Errors
	public final static int LOGE = 2; // Errors
	public final static int LOGW = 3; // Warnings
	public final static int LOGI = 4; // Logging info messages
	public final static int LOGD = 5; // Logging detailed debug info
	public final static int LOGV = 6; // Logging all messages
	
	// Intermediate samples:
	public final static int ST_ON = 12;
	public final static int ST_FDT = 20;
	public final static int ST_DT = 21;
	/**
	 * Replaced in getPrefs from key vT, whose fallback is the text of ST_DT, so a missing key
	 * keeps this same value.
	 */
	public static int vT = ST_DT;
	
	public final static boolean DISPLAY_DATE = false;
	
	// Use to test activity detection response
	public final static int ST_OND = 35; // On Demand
	
	public static boolean	isRFtrackingSupported = false;
	public static boolean acceptCallsWhileLocked = true;
	public static boolean magnetometerEnabled = false, platformLinEnabled = false, gyroEnabled = false;
	public final static boolean IS_SENSORS_SUPPORTED = LOG_ON;
	
	public final static boolean CHECK_RELIABITLIY = false;
	
	public final static boolean SHARED_BUFTEST = true;
	
	public final static boolean IS_DEBUGGED = true;
	
	public final static boolean LOC_DEDICATED_LOGFILE = LOG_ON;
	public final static boolean USE_SCREEN_RECEIVER = LOG_ON;
	
	public final static boolean CONTROL_EXPENSIVE_OPER = LOG_ON;

	public final static boolean DELAY_GPS_CHECK = false;
	public final static int GPS_CHECK_DELAY_TIME = 100;
	public final static boolean DELAY_SHAKE_TO_MAYBE_INCAR = false;

	public static boolean STAND_ALONE_METRIC = false;
	/**
	 * Reset to zero on each getPrefs call and then raised once per enabled switch among m1 to m7,
	 * m10, m11 and m13; m8, m9, m12 and m14 never add to it.
	 */
	private static int enabledMetricCount = 0;
	
	public final static boolean AVOID_BUG = true;
	
	public final static boolean DETECT_SLIGHTLY = true;
	
	public final static boolean SHOW_DIRECTION = LOG_ON;
	public static boolean isSleepingMode = false;
	
	public static volatile boolean collorDisplay = true;

	public static boolean onAccuracyChangeEnabled = true;
	public static boolean isLocServiceSupported = true;
	
	public static double speedThreshold = 2.3;
	/**
	 * Holds 0.0 only until getPrefs runs, whose fallback for a missing key is 1.5.
	 */
	public static double lsNotMovingSpeed = 0.0;
	
	public static double exitSpeedThreshold = 4.0;
	
	public static boolean m1Enabled = true, m2Enabled = false, m3Enabled = false, m4Enabled = false;
	public static boolean m5Enabled = false, m6Enabled = true, m7Enabled = false;
	public static boolean m10Enabled = true, m11Enabled = false, m12Enabled = false;
	public static boolean m13Enabled = true, m14Enabled = true, dirSetEnabled = true;
	public static boolean metricEnabled = true;
	
	public static boolean m8Enabled = false, m9Enabled = false;
	
	/**
	 * No initializer, so these are 0.0 until getPrefs loads them, with fallbacks between 0.2 and
	 * 0.8.
	 */
	public static double w3pwMin, w3pwMax, w4pwMin, w4pwHT, w5pwMin, w5pwMax;
	
	public static int min_ac_movingoutside_cnt = 6;
	public static int SAMPLE_SLIDING_WIN = 52;
	public static int PROC_SAMPLE_CNT = 4;	// Maximum number of samples to be accumulated, calculations happen every time
											// this number of samples are collected 
	public static int maxStatCount = 30;
	/**
	 * A negative value works as a marker: with debug settings on, getPrefs then restores three
	 * variance thresholds from their string defaults.
	 */
	public static float minVarStat = -1.0f;
	public static int amplWindowLen = 256; 
	public static float max_ac_sb_notmoving = 0.01f;
	/**
	 * String twins of the float thresholds, used both as lookup fallbacks in getPrefs and as the
	 * values restored when minVarStat is negative.
	 */
	public static String max_ac_sb_notmovingStr = "0.01";
	
	public static float varNotMovingInCar = 0.004f, varNotMovingMaybeInCar = 0.0067f, minVarMoving = 0.017f;
	
	public static String varNotMovingInCarStr = "0.004", varNotMovingMaybeInCarStr = "0.0067", minVarMovingStr = "0.017";
	
	public static int minIdenticalEventCnt = 1,varWindowCnt = 1;
	
	public static double m2HighT, m2LowT, m2Alpha;
	public static double m4T, m4Alpha;
	public static int  m2WinCount;
	public static int maxSpeedChange;
	public static double speedChangeThreshold;
	
	public static int m6winLen, m6SliderLen, m6winCount;
	public static double m6ratio;
	public static int m6MaxConsecStat = 25;

	public static boolean m6CalcDeltaFeature = true;
	public final static boolean m6trapApproxFeature = false;

	public static int m6delayGPSstartTime;
	public static boolean m6delayGPSstart;
	public static int m6GPSOffset;
	public static int m6OutsideOffset;
	
	public static boolean  useWaveletForTexting, usePlatformLinAccel, phoneLayingFlat;
	public static double m7VarRatio;
	public static int m7WindowLen;

	public static boolean m8UseMagn;
	public static double m8DiffMax = 1.2, m8DiffMin = 0.8;
	
	public static boolean calibrated = false;
	public static double m9var;
	public static int m9winLen, rowCnt;
	
	public static double m10angle0, m10angle1;
	public static int m10winLen;
	public static double m10meanMagn = 9.8;
	public static double m10phoneRotated = 5.8;
	public static int m10shortAngleCount = 3;
	public static final boolean  m10isTestCalcLongAngleFeature = true;

	
	public static double m11angle0, m11angle1;
	public static int m11winLen;
	
	public static double m12minMedAccel, m12maxMedAccel, m12largeMagn, m12medHighVel, m12largeAccel;
	public static double m12smallMagn, m12highVel;
	
	public static double m13angle0, m13angle1, m13unsteadyRatio, m13corneringRatio;
	public static int m13winLen;
	public static double m13totalGyroAngleThreshold = 6.0;
	
	public static int dsErrorCount;
	public static double dsOutlierThreshold = 85.0;	// degrees
	public static double dsVelFactor = 1.3, dsInitVelFactor = 1.6;
	
	public static int dsInitAngleDelta = 30, dsAngleDelta = 20;  // Angle rate of change, degrees
	
	public static int dsStartStrictDelta = 4, dsStartDirCheck = 8, dsBounceCnt = 6;
	public static int dsGyroGravAngleThreshold = 3;
	public static int dsAngleBetweenSets = 160;
	public static boolean dsIsResetSets = false;
	public static int dsMaxVectorCount;

	public static double gSum3 = 3.4, gSum4 = 4.3, gSum5 = 5.4, gSum6 = 6.6;
	public static double gSum7 = 8.3, gSum8 = 10.3, gSum9 = 12.3, gSum10 = 14.3;
	
	public static boolean binaryFile = false, controlAp = false;
	public static int delaySampleCnt;
	public static boolean fixedParams = true;
	public static float freqCutoff = 0.0f;
	
	public static boolean feature5 =true;
	
	/**
	 * gpsMoveTime starts at 3000, but getPrefs falls back to 9000 when the key is absent, so the
	 * two sources disagree.
	 */
	public static int gpsIdleTime = 3*1000, gpsMoveTime = 3*1000;
	
	public static int maxMaybeIncarShakes = 0;
	public static int maybeIncarNotMovingTime = 3200, maybeIncarStayTime = 2500;
	
	public final static int gpsOutsideTime = 13 * 1000;
	public final static int confirmTripEndedTime = 14 * 1000;
	
	public static int idleTimeDelta = 0;
	public static boolean optionalAntiTexting = false;
	
	public static int gpsContFailedTime = 6 * 1000;
	public static int gpsContTime = 21 * 1000;
	public static boolean usePhoneAtLight = true;
	
	public static int restartIdleTime = 10;
	
	public static int inCarStopTime = 5*1000, inCarExitTime = 1500;	

	public static boolean feature6 = true;
	public static boolean clientEnabled = true;
	public static boolean TEST_POST = LOG_ON;
	
	public static boolean isCheckUpdateDirTest = true;
	public final static boolean FINAL_REG_MSG = true;
	public final static boolean ROY = true;
	
	public final static boolean DISPLAY_TOAST = LOG_ON;
	public final static boolean STOP_STOPGPS = LOG_ON;
	public static boolean isSlowGyroRate, isSlowAccelRate, isSlowestGyroRate,
			isSlowestAccelRate, isSlowSampleRate, isSlowestSampleRate;
	public static boolean isUseTimerThread;
	public final static boolean START_SENSOR_THREAD = false; //never
	public final static boolean TEST_CORNER_DIR = false;
	public final static boolean IS_DISABLE_RESTART_CS_SCREEN = LOG_ON;
	public static LogMsg logMsg;
	public static double m14totalGyroAngleMin; 
	public static boolean isBSassistedDetection;
	
	public static boolean isBluetoothRegister = false;
	public static boolean isSupportBluetoothToggle = false;
	
	public static boolean isWaveletsEnabled = false;
	
	public static int m10jerkyMovementCnt;
	
	public static boolean isEnableAccel = true;
	public static boolean isOnlyFastestAverage = true;
	public static boolean isUpdateSampleAverage = false;
	public static boolean isUseNotMovingEvent = true;
	
	public static boolean isUseShakes = true;
	public static boolean isVarOfBumps = false;
	public static boolean isMySpeedCalc = false;
	public static final int ARG_NOT_USED = -1;
	
	public static final boolean isUseIntermediateStop = true;
	public static final boolean isUseInterSleep = false;
	public static final boolean isUseSleepManager = true; 

	/**
	 * Evaluates to 7212.
	 */
	public static int accelStartTime = 100*72+12;
	public static int accelStopTime = 128;
	
	public static int bsIncarExitTime = 12000;
	
	public final static float	VAR_CHECK_TRESHOLD = 0.015f;	

	public final static float CUSHION = 0.004f;
	/**
	 * Twice CUSHION, so 0.008f.
	 */
	public final static float SYNC_CUSHION = (2.0f * CUSHION);
	
	/**
	 * Copied once when the class is initialised, so it stays 7212 even if accelStartTime is
	 * reassigned later.
	 */
	public static final int AM_SLEEP_TIME = Config.accelStartTime;
	
	public final static int notMovingTime = 6000;
	public final static int bsDeepSleepTime = 22 * 1000;
	public final static int movingTimeAfterIncar = 0;
	
	public final static boolean REPORT_LOCATION_SERVICE_UNAVAILABLE = true;
	
	public final static boolean IS_TEST_PERFORMANCE = !LOG_ON;
	public final static boolean IS_TEST_ACCEL = !LOG_ON;
	public final static boolean IS_TEST_COLLECTION = IS_TEST_PERFORMANCE;
	public final static boolean IS_TEST_GYRO = !LOG_ON;
	public final static boolean IS_TESTVAR = LOG_ON;
	public final static boolean IS_USE_LEVEL_CROSSING_RATE = !LOG_ON;
	public static boolean isTestACRA = !LOG_ON;
	
	private static Config instance;
	
    // Return singleton instance
    public static Config getInstance() {
            // Returns the most recently constructed Config, or null if none has been built yet.
            return instance;
    }
    
	// Constructor
	public Config(Context context) {
		// The last Config constructed wins, both for the singleton and for the static preference
		// handles.
		instance = this;
		// Both names hold the same SharedPreferences, so reads through debugSettings and writes
		// through preferences use one store.
		debugSettings = preferences = PreferenceManager.getDefaultSharedPreferences(context);

		Register.init(context, debugSettings);
	}
	
	/**
	 * Reloads every tunable from debugSettings; without a prior constructor call the first read
	 * throws NullPointerException, which the catch below absorbs. Each call rebuilds logMsg and
	 * recounts the metrics, so calling it again after preferences change refreshes everything.
	 */
	public void getPrefs(Context context){
		appContext = context.getApplicationContext();
		 // Keys are read in source order, so a malformed number throws NumberFormatException and
		 // leaves earlier fields updated while later ones keep their previous values.
		 try {
			// The stored flag is read only when the field is already true, so storage can switch
			// debug settings off but never on; only the maxSpeedChange check below turns it on.
			if(enableDebugSettings) {
				enableDebugSettings = debugSettings.getBoolean("enableDebugSettings", false); 
			}
			
			isHideColors = debugSettings.getBoolean("isHideColors", false);

			minVarStat = Float.parseFloat(debugSettings.getString("minVarStat", "-1.0"));
			isRFtrackingSupported= debugSettings.getBoolean("isRFtrackingSupported", false);
			
			// Because this is forced to false, the two Bluetooth flags computed next always end up
			// false as well.
			isBSassistedDetection = false;
			
			isSupportBluetoothToggle = isBSassistedDetection && isSupportBluetoothToggle && !ApConfig.isBTbasedDetection;
			
			isBluetoothRegister = isBSassistedDetection && ApConfig.isBluetoothRegister;

			acceptCallsWhileLocked = debugSettings.getBoolean("acceptCallsWhileLocked", true);
			magnetometerEnabled = debugSettings.getBoolean("magnetometerEnabled", false);
			platformLinEnabled = debugSettings.getBoolean("platformLinEnabled", false);
			gyroEnabled = debugSettings.getBoolean("gyroEnabled", true);
			
			isSlowSampleRate = debugSettings.getBoolean("isSlowSampleRate", false);
			// The gyro rate follows the slow sample flag; isSlowAccelRate is not touched here.
			if (isSlowSampleRate) {
				isSlowGyroRate = true;
			}
			else {
				isSlowGyroRate = false;
			}
			
			isSlowestSampleRate = debugSettings.getBoolean("isSlowestSampleRate", false);
			if (isSlowestSampleRate) {
				isSlowestGyroRate = true;
			}
			else {
				// Turning the slowest rate off clears both the accel and gyro slowest flags, while
				// turning it on sets only the gyro one.
				isSlowestAccelRate = isSlowestGyroRate = false;
			}

			isUseTimerThread = debugSettings.getBoolean("isUseTimerThread", true);

			isSleepingMode = debugSettings.getBoolean("isSleepingMode", false);
			isWaveletsEnabled = debugSettings.getBoolean("isWaveletsEnabled", false);

			vT = Integer.parseInt(debugSettings.getString("vT", Integer.toString(ST_DT)));
			isLocServiceSupported = debugSettings.getBoolean("isLocServiceSupported", true);
			speedThreshold = Double.parseDouble(debugSettings.getString("speedThreshold", "2.3"));
			lsNotMovingSpeed = Double.parseDouble(debugSettings.getString("lsNotMovingSpeed", "1.5"));
			
			feature5 = debugSettings.getBoolean("feature5", true);
			gpsIdleTime = Integer.parseInt(debugSettings.getString("gpsIdleTime", "3000"));
			gpsMoveTime = Integer.parseInt(debugSettings.getString("gpsMoveTime", "9000"));
			idleTimeDelta = Integer.parseInt(debugSettings.getString("idleTimeDelta", "0"));
			optionalAntiTexting = debugSettings.getBoolean("optionalAntiTexting", false);
			
			usePhoneAtLight = debugSettings.getBoolean("usePhoneAtLight", true);
			
			restartIdleTime = Integer.parseInt(debugSettings.getString("restartIdleTime", "10"));
			
			inCarExitTime = Integer.parseInt(debugSettings.getString("inCarExitTime", "1500"));
			inCarStopTime = Integer.parseInt(debugSettings.getString("inCarStopTime", "4000"));
			// The fallback of 1280 differs from the field initializer of 0, so a missing key
			// changes the value as soon as getPrefs runs.
			maxMaybeIncarShakes = Integer.parseInt(debugSettings.getString("maxMaybeIncarShakes", "1280"));
			
			// Reset so that repeated getPrefs calls do not add to an earlier count.
			enabledMetricCount = 0;
			
			m1Enabled = debugSettings.getBoolean("m1Enabled", true);
			if(m1Enabled) {
				enabledMetricCount++;
			}

			m2Enabled = debugSettings.getBoolean("m2Enabled", false);
			if(m2Enabled) {
				enabledMetricCount++;
			}
			
			m3Enabled = debugSettings.getBoolean("m3Enabled", false);
			if(m3Enabled) {
				enabledMetricCount++;
			}

			m4Enabled = debugSettings.getBoolean("m4Enabled", false);
			if(m4Enabled) {
				enabledMetricCount++;
			}

			m5Enabled = debugSettings.getBoolean("m5Enabled", false);
			if(m5Enabled) {
				enabledMetricCount++;
			}
			// Overrides the isRFtrackingSupported value read from storage earlier, so this step
			// must stay after that read.
			if(m5Enabled) {
				isRFtrackingSupported = true; 
			}

			// background/feature5 dependencies processed prior to this
			m6Enabled = debugSettings.getBoolean("m6Enabled", true);
			if(m6Enabled) {
				enabledMetricCount++;
			}

			m7Enabled = debugSettings.getBoolean("m7Enabled", false);
			if(m7Enabled) {
				enabledMetricCount++;
			}
			
			m10Enabled = debugSettings.getBoolean("m10Enabled", true);
			if(m10Enabled) {
				enabledMetricCount++;
			}

			m11Enabled = debugSettings.getBoolean("m11Enabled", false);
			if(m11Enabled) {
				enabledMetricCount++;
				// m12Enabled is forced on with m11 but never cleared here, so it keeps its old
				// value when m11 is off.
				m12Enabled = true;
			}
			
			m13Enabled = debugSettings.getBoolean("m13Enabled", true);
			if(m13Enabled) {
				enabledMetricCount++;
				// m14Enabled is forced on, and dirSetEnabled is read only in this branch; with m13
				// off, both keep whatever they held before.
				m14Enabled = true;
				dirSetEnabled = debugSettings.getBoolean("dirSetEnabled", true);
			}

			// Example: with the defaults, m1, m6, m10 and m13 are on, so the count is 4,
			// metricEnabled is true and STAND_ALONE_METRIC is false; with only m1 on, the count is
			// 1 and the metric runs stand-alone.
			metricEnabled = enabledMetricCount > 0;
			STAND_ALONE_METRIC = (enabledMetricCount == 1);

			// Read after the count, so these two switches never affect metricEnabled or
			// STAND_ALONE_METRIC.
			m8Enabled = debugSettings.getBoolean("m8Enabled", false);
			m9Enabled = debugSettings.getBoolean("m9Enabled", false);

			max_ac_sb_notmoving = Float.parseFloat(debugSettings.getString(
					"max_ac_sb_notmoving", max_ac_sb_notmovingStr));

			varNotMovingInCar = Float.parseFloat(debugSettings.getString(
					"varNotMovingInCar", varNotMovingInCarStr));
			varNotMovingMaybeInCar = Float.parseFloat(debugSettings.getString(
					"varNotMovingMaybeInCar", varNotMovingMaybeInCarStr));
			minVarMoving = Float.parseFloat(debugSettings.getString(
					"minVarMoving", minVarMovingStr));

			// The fallback of "1" differs from the initializer of 6, so a missing key lowers the
			// value when getPrefs runs.
			min_ac_movingoutside_cnt = Integer.parseInt(debugSettings.getString("min_ac_movingoutside_cnt", "1"));
			maxStatCount = Integer.parseInt(debugSettings.getString("maxStatCount", "30"));
			onAccuracyChangeEnabled = debugSettings.getBoolean("onAccuracyChangeEnabled", false);
			
			amplWindowLen = Integer.parseInt(debugSettings.getString("amplWindowLen", "256"));
			
			varWindowCnt = Integer.parseInt(debugSettings.getString("varWindowCnt", "1"));
			minIdenticalEventCnt = Integer.parseInt(debugSettings.getString("minIdenticalEventCnt", "1"));
			
			w3pwMin = Double.parseDouble(debugSettings.getString("w3pwMin", "0.2"));
			w3pwMax = Double.parseDouble(debugSettings.getString("w3pwMax", "0.8"));
			w4pwMin = Double.parseDouble(debugSettings.getString("w4pwMin", "0.2"));
			w4pwHT = Double.parseDouble(debugSettings.getString("w4pwHT", "0.4"));
			w5pwMin = Double.parseDouble(debugSettings.getString("w5pwMin", "0.4"));
			w5pwMax = Double.parseDouble(debugSettings.getString("w5pwMax", "0.7"));
			
			useWaveletForTexting= debugSettings.getBoolean("useWaveletForTexting", false);

			m2HighT = Double.parseDouble(debugSettings.getString("m2HighT", "120"));
			m2LowT = Double.parseDouble(debugSettings.getString("m2LowT", "80"));
			m2Alpha = Double.parseDouble(debugSettings.getString("m2Alpha", "0.05"));
			m2WinCount = Integer.parseInt(debugSettings.getString("m2WinCount", "1"));
			
			m4T = Double.parseDouble(debugSettings.getString("m4T", "5"));
			// Has no key of its own and always copies m2Alpha.
			m4Alpha = m2Alpha;
			
			speedChangeThreshold = Double.parseDouble(debugSettings.getString(
					"speedChangeThreshold", "0.4"));
			delaySampleCnt = Integer.parseInt(debugSettings.getString("delaySampleCnt", "4"));

			m6winLen = Integer.parseInt(debugSettings.getString(
					"m6winLen", "64"));
			m6winCount = Integer.parseInt(debugSettings.getString(
					"m6winCount", "1"));
			m6SliderLen = Integer.parseInt(debugSettings.getString(
					"m6SliderLen", "64"));
			
			usePlatformLinAccel = debugSettings.getBoolean("usePlatformLinAccel", false);
			phoneLayingFlat = debugSettings.getBoolean("phoneLayingFlat", false);
			
			m6ratio = Double.parseDouble(debugSettings.getString("m6ratio", "0.09"));
			m6delayGPSstart = debugSettings.getBoolean("m6delayGPSstart", true);
			m6delayGPSstartTime = Integer.parseInt(debugSettings.getString("m6delayGPSstartTime", "5200"));
			m6GPSOffset = Integer.parseInt(debugSettings.getString("m6GPSOffset", "0"));
			m6OutsideOffset = Integer.parseInt(debugSettings.getString("m6OutsideOffset", "0"));
			
			m7VarRatio = Double.parseDouble(debugSettings.getString("m7VarRatio", "0.8"));
			m7WindowLen = Integer.parseInt(debugSettings.getString("m7WindowLen", "512"));
			
			m8UseMagn = debugSettings.getBoolean("m8UseMagn", true);
			
			
			m9var = Double.parseDouble(debugSettings.getString("m9var", "0.006"));
			rowCnt = Integer.parseInt(debugSettings.getString("rowCnt", "8"));
			m9winLen = Integer.parseInt(debugSettings.getString("m9winLen", "256"));
			calibrated = debugSettings.getBoolean("calibrated", false);
			m10angle0 = Double.parseDouble(debugSettings.getString("m10angle0", "8.0"));
			m10angle1 = Double.parseDouble(debugSettings.getString("m10angle1", "10.0"));
			m10winLen = Integer.parseInt(debugSettings.getString("m10winLen", "64"));
			

			m10meanMagn = Double.parseDouble(debugSettings.getString("m10meanMagn", "9.8"));
			m10phoneRotated = Double.parseDouble(debugSettings.getString("m10phoneRotated", "13"));
			m10shortAngleCount = Integer.parseInt(debugSettings.getString("m10shortAngleCount", "3"));
			// The key lacks the m10 prefix, so this value is stored under jerkyMovementCnt.
			m10jerkyMovementCnt = Integer.parseInt(debugSettings.getString("jerkyMovementCnt", "3"));
			
			m11angle0 = Double.parseDouble(debugSettings.getString("m11angle0", "10.0"));
			m11angle1 = Double.parseDouble(debugSettings.getString("m11angle1", "15.0"));
			m11winLen = Integer.parseInt(debugSettings.getString("m11winLen", "128"));
			
			m12minMedAccel = Double.parseDouble(debugSettings.getString("m12minMedAccel",
					"4.0"));
			m12maxMedAccel = Double.parseDouble(debugSettings.getString("m12maxMedAccel",
					"12.0"));
			m12largeMagn = Double.parseDouble(debugSettings.getString("m12largeMagn",
					"20.0"));
			m12medHighVel = Double.parseDouble(debugSettings.getString("m12medHighVel",
					"0.5"));
			m12largeAccel = Double.parseDouble(debugSettings.getString("m12largeAccel",
					"10.0"));
			m12smallMagn = Double.parseDouble(debugSettings.getString("m12smallMagn",
					"3.0"));
			m12highVel = Double.parseDouble(debugSettings.getString("m12highVel",
					"3.0"));
			
			m13angle0 = Double.parseDouble(debugSettings.getString("m13angle0", "3.0"));
			m13angle1 = Double.parseDouble(debugSettings.getString("m13angle1", "3.0"));
			m13winLen = Integer.parseInt(debugSettings.getString("m13winLen", "64"));
			
			m14totalGyroAngleMin = Double.parseDouble(debugSettings.getString("m14totalGyroAngleMin", "6.0"));
			// These thresholds are written into static fields of ScoringLevel, so this load also
			// changes shared state outside Config.
			ScoringLevel.m14hardBrakeMin = Double.parseDouble(debugSettings.getString("m14hardBrakeMin", "4.0"));
			ScoringLevel.m14rapidChangeMin = Double.parseDouble(debugSettings.getString("m14rapidChangeMin", "2.2"));
			ScoringLevel.m14hardCorneringMin = Double.parseDouble(debugSettings.getString("m14hardCorneringMin", "2.2"));
			ScoringLevel.m14hardCorneringInt = Double.parseDouble(debugSettings.getString("m14hardCorneringInt", "0.4"));
			ScoringLevel.m14hardSpeedChangeMin = Double.parseDouble(debugSettings.getString("m14hardSpeedChangeMin", "1.4"));
			ScoringLevel.m14hardSpeedChangeInt = Double.parseDouble(debugSettings.getString("m14hardSpeedChangeInt", "0.4"));
			ScoringLevel.m14forwardSpeedChangeMin = Double.parseDouble(debugSettings.getString("m14forwardSpeedChangeMin", "0.7"));
			ScoringLevel.m14forwardSpeedChangeInt = Double.parseDouble(debugSettings.getString("m14forwardSpeedChangeInt", "0.4"));

			dsErrorCount = Integer.parseInt(debugSettings.getString("dsErrorCount", "10"));

			dsOutlierThreshold = Double.parseDouble(debugSettings.getString("dsOutlierThreshold", "85"));
			dsVelFactor = Double.parseDouble(debugSettings.getString("dsVelFactor", "1"));
			dsInitVelFactor = Double.parseDouble(debugSettings.getString("dsInitVelFactor", "1.4"));
			// Several ds fallbacks differ from their initializers; for example, dsAngleDelta
			// starts at 20 but becomes 88 when the key is absent.
			dsInitAngleDelta = Integer.parseInt(debugSettings.getString("dsInitAngleDelta", "89"));
			dsAngleDelta = Integer.parseInt(debugSettings.getString("dsAngleDelta", "88"));
			dsStartStrictDelta = Integer.parseInt(debugSettings.getString("dsStartStrictDelta", "0"));
			dsStartDirCheck = Integer.parseInt(debugSettings.getString("dsStartDirCheck", "3"));
			dsBounceCnt = Integer.parseInt(debugSettings.getString("dsBounceCnt", "9"));
			dsGyroGravAngleThreshold = Integer.parseInt(debugSettings.getString("dsGyroGravAngleThreshold", "20"));
			dsAngleBetweenSets = Integer.parseInt(debugSettings.getString("dsAngleBetweenSets", "150"));
				
			dsIsResetSets = debugSettings.getBoolean("dsIsResetSets", false);

			dsMaxVectorCount = Integer.parseInt(debugSettings.getString("dsMaxVectorCount", "10"));
			
			freqCutoff = Float.parseFloat(debugSettings.getString("freqCutoff", "0.35"));
			fixedParams = debugSettings.getBoolean("fixedParams", true);

			// preferences is the same store as debugSettings, so this reads the same key set as
			// the lines above.
			maxSpeedChange = Integer.parseInt(preferences.getString("maxSpeedChange","120000"));
			// A stored value of exactly 129 rewrites the key to "120", turns debug settings on and
			// saves both at once with commit; because this happens before logMasks is chosen, the
			// same call already reads logMasks from storage.
			if (maxSpeedChange == 129) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("maxSpeedChange", "120") ;
				enableDebugSettings = true;
				editor.putBoolean("enableDebugSettings", enableDebugSettings);
				editor.commit();
			}

			// A new LogMsg is made on every call, so any earlier instance held elsewhere no longer
			// receives mask changes.
			logMsg = new LogMsg();
			
			if (enableDebugSettings) {
				// Long.decode accepts a 0x or # hex prefix, a leading 0 for octal, or plain
				// decimal; the fallback "0x0" gives an empty mask.
				logMasks = Long.decode(debugSettings.getString("logMasks", "0x0")).longValue();
			}
			else if (Conf.isLogCatEnabled()) {
				// Used when debug settings are off but logcat logging is on: a fixed set of
				// message categories combined with bitwise OR.
				logMasks = LogMsg.Mask.SUC.msgId
						| LogMsg.Mask.StateServer.msgId	| LogMsg.Mask.UnfrequentMsg.msgId 
						| LogMsg.Mask.ErrorMsg.msgId | LogMsg.Mask.StateServer.msgId
						| LogMsg.Mask.Metric1Msg.msgId
						| LogMsg.Mask.Metric11Msg.msgId| LogMsg.Mask.Metric10Msg.msgId
						| LogMsg.Mask.Metric6Msg.msgId | LogMsg.Mask.Metric14Msg.msgId
						| LogMsg.Mask.LocationStates.msgId| LogMsg.Mask.Client.msgId
						| LogMsg.Mask.LocationService.msgId| LogMsg.Mask.Bluetooth.msgId
						| LogMsg.Mask.Wavelets.msgId;
            }
			// Applied on every call, including when logMasks kept its value from a previous call.
			logMsg.setMask(logMasks);
   			Log.i(Config.class.getSimpleName(), "logMasks = " + logMasks);

			// With debug settings on and minVarStat still negative (its fallback is -1.0), three
			// thresholds drop the stored values read earlier and go back to their string defaults.
			// varNotMovingMaybeInCar is not part of this reset.
			if (enableDebugSettings && (minVarStat < 0)) {
				minVarMoving = Float.parseFloat(minVarMovingStr);
				max_ac_sb_notmoving = Float.parseFloat(max_ac_sb_notmovingStr);
				varNotMovingInCar = Float.parseFloat(varNotMovingInCarStr);

				SharedPreferences.Editor editor = debugSettings.edit();
				// Writes the restored floats back as text; for example, 0.004f is stored as
				// "0.004", which the next load parses to the same value.
				editor.putString("max_ac_sb_notmoving", String.valueOf(max_ac_sb_notmoving)) ;
				editor.putString("minVarMoving", String.valueOf(minVarMoving)) ;
				editor.putString("varNotMovingInCar", String.valueOf(varNotMovingInCar)) ;
				editor.commit();
			}
			 
			 if ( LogMsg.Mask.UnfrequentMsg.log) { 
				 Log.d(Config.class.getSimpleName(), " minVarStat = " + minVarStat);
			 }

			 if (LogMsg.Mask.ToastMsgs.log) {
				// Relies on appContext, which was set before the try block, so the toast works
				// even on the first call.
				Toast.makeText(appContext , "getPrefs....: " + maxSpeedChange + " onAccuracyChangeEnabled = " + onAccuracyChangeEnabled
						+ " min_ac_movingoutside_cnt = " + min_ac_movingoutside_cnt + " chBool = " + onAccuracyChangeEnabled, Toast.LENGTH_LONG).show();
							
            }
       } catch (Exception e) {
    	    // The load stops at the failing key. The error is always logged, and toasted when toast
    	    // logging is on.
    	    StackTraceLogger.getStackTraceString(e, Config.class.getSimpleName());
    	    if (LogMsg.Mask.ToastMsgs.log) {
				Toast.makeText(appContext, "Exception config: " + e.getMessage() + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
    	    }
		}
	}
	
	/**
	 * Updates the static flag and saves it with commit, so the next getPrefs reads the same value
	 * back from key calibrated. It needs a constructed Config, because preferences is null before
	 * that.
	 */
	public static void setCalibrated(boolean toCalibrate) {
		SharedPreferences.Editor editor = preferences.edit();
		calibrated = toCalibrate;
		editor.putBoolean("calibrated", calibrated) ;
		editor.commit();

	}
}
