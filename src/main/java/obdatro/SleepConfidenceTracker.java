/*
 * Keeps a process-wide confidence score in static fields, which each ConfidenceEvent changes by
 * its weight. When a non-negative event lifts the score across SLEEP_READY from below,
 * stateServer.enterNotMovingSleep is called. Negative events instead clamp the score at MIN. init
 * must be called before calculate, because it sets stateServer and sensorData. Thresholds and
 * weights are mutable enum fields, so changes to them are shared by every caller.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;

public class SleepConfidenceTracker {

	private static String TAG = "SleepConfidence";
	/**
	 * prevConfidenceLevel holds the score before the latest calculate. crossedUp uses it to detect
	 * only the step that crosses a threshold.
	 */
	private static int confidenceLevel, prevConfidenceLevel;

	public enum SleepLevel
	{
		SLEEP_READY(250,R.color.Red), SLEEP_EXIT(190,R.color.Red), RESET(0,R.color.Red), MIN(-100,R.color.Red);
	
		int level, colorId, defaultLevel;
		
		SleepLevel(int l, int cid)
		{
			level = l;
			colorId = cid;
			defaultLevel = l;			
		}

		public int getLevel()
		{
			return level; 
		}
		
		public void setColorId(int cId)
		{
			colorId=cId;
		}
		
		public int getColor()
		{
			return colorId;
		}

		/**
		 * The offset is applied to the constructor value, so calls do not add up. For example,
		 * SLEEP_READY 250 with updateLevel(-50) gives 200, and a later updateLevel(-10) gives 240.
		 */
		public void updateLevel(int offsetLevel)
		{
			level = defaultLevel + offsetLevel;
		}
		
		public void setLevel(int newLevel)
		{
			level=newLevel;
		}
	}
	
	public enum ConfidenceEvent
	{
		AC_NOTMOVING(20, 0), AC_M6NOTMOVING(5, 0),
		AC_MAYBE_MOVING_INCAR(-40, 0), AC_SIM_MAYBE_MOVING_INCAR(-100, 0),
		GPS_NOTAVAILABLE(0, 0), AC_ADD_VARVEL_RATIO(-30, 0),
		ENTRY_UNSTEADY(10, 0), AC_VARVEL_RATIO(-30, 0), CHANGE_LEVEL(0, 0),
		SV_COMB(-24, 0), HARDBRAKE(-62, 0), RAPIDCHANGEINSPEED(-25, 0), CORNERING(-186, 0), TEL_CELLCHANGE(-30, 0), AC_HIGH_VAR(0, 0);
		
		int level;
		/**
		 * Zero counts as positive, so zero-weight events such as GPS_NOTAVAILABLE take the
		 * threshold check and not the clamp.
		 */
		boolean positive;
		
		ConfidenceEvent(int l, int unused)
		{
			level = l;
			if(l>=0)
				positive=true;
			else
				positive=false;
		}
		
		/**
		 * positive is recomputed here so that it keeps matching the sign of the new weight.
		 */
		public void setLevel(int l)
		{
			level = l;
			if(level>=0)
				positive=true;
			else
				positive=false;
		}

		public int getLevel()
		{
			return level; 
		}
	}
	
	private static StateServer.StateMachine stateMachine;
	private static StateServer stateServer;
	private static ServiceMotion motion;
	private static Metric6Detector sensorData;

	public static void reset()
	{
		confidenceLevel = SleepLevel.RESET.getLevel();
	}
	
	/**
	 * This is true only on the call that moves the score from below the level to at or above it.
	 * Example: prev 240 plus AC_NOTMOVING's 20 gives 260, which crosses 250 and returns true. The
	 * next +20 starts from prev 260, so it returns false.
	 */
	static boolean crossedUp(SleepLevel sl)
	{
		int level = sl.getLevel();
		if(confidenceLevel>=level && prevConfidenceLevel<level)
			return true;
		else
			return false;
	}
	
    public static void calculate(ConfidenceEvent event)
    {
    	prevConfidenceLevel=confidenceLevel;
    	
    	switch(event)
    	{
    	case AC_M6NOTMOVING:
    		confidenceLevel+=event.getLevel();
    		break;
    	case AC_NOTMOVING:
    		confidenceLevel+=event.getLevel();
    		break;
    	case AC_SIM_MAYBE_MOVING_INCAR:
            confidenceLevel+=event.getLevel();
            break;
    	case AC_MAYBE_MOVING_INCAR:
    		confidenceLevel+=event.getLevel();
    		break;
    	case GPS_NOTAVAILABLE:
    		confidenceLevel+=event.getLevel();
    		break;
    	case AC_ADD_VARVEL_RATIO:
    		confidenceLevel+=event.getLevel();
    		break;
    	case ENTRY_UNSTEADY:
    		confidenceLevel+=event.getLevel();
    		break;
    	case AC_VARVEL_RATIO:
    		confidenceLevel+=event.getLevel();
    		break;
    	case CHANGE_LEVEL:
    		confidenceLevel+=event.getLevel();
    		break;
    	case AC_HIGH_VAR:
    		confidenceLevel+=event.getLevel();
    		break;
    	case SV_COMB:
    		confidenceLevel+=event.getLevel();
    		break;
    	case CORNERING:
    		confidenceLevel+=event.getLevel();
    		break;
    	case RAPIDCHANGEINSPEED:
    		// This reads the sample count of sensorData.repVector, so init must have set
    		// sensorData first.
    		int curNumReps = sensorData.repVector.getSampleCount();
    		
    		// only repeated speed changes lower the confidence, weighted by their count
    		if(curNumReps>=2)
    		{
    			// Example: with 3 samples, the score changes by 3 × -25 = -75. With 0 or 1
    			// samples, it does not change.
    			confidenceLevel+=curNumReps*event.getLevel();
    		}
    		break;
    	case HARDBRAKE:
    		confidenceLevel+=event.getLevel();
    		break;
		case TEL_CELLCHANGE:
			confidenceLevel+= event.getLevel();
			break;
    	default:
    		confidenceLevel+=event.getLevel();
    		break;		
    	}

    	if(LogMsg.Mask.UnfrequentMsg.log) Log.d(TAG,"CALC: prevConfidenceLevel = "+ prevConfidenceLevel +"confidenceLevel = "+confidenceLevel+" event = "+event);
    	
    	// A non-negative weight cannot lower the score, so only these events can cross upward.
    	// Negative events only need the lower bound.
    	if(event.positive)
    	{
    		if(crossedUp(SleepLevel.SLEEP_READY))
    			stateServer.enterNotMovingSleep();
    	} 
    	else //check low level
    	{
    		// Example: -90 plus CORNERING's -186 gives -276, which is raised to -100.
    		if(confidenceLevel<SleepLevel.MIN.getLevel())
    			confidenceLevel=SleepLevel.MIN.getLevel();
    	}
    }

    public static void init(StateServer ss, ServiceMotion service, Metric6Detector sd)
    {
    	stateServer = ss;
		motion = service;
		stateMachine=stateServer.stateMachine;
		sensorData = sd;
		// The score starts at RESET, which is 0, and prevConfidenceLevel is left unchanged.
		reset();
    }
    
    public static void setConfidenceLevel(SleepLevel levelSetting)
    {
    	// prevConfidenceLevel is not touched here. The next calculate copies this value into it
    	// before applying its event.
    	confidenceLevel = levelSetting.getLevel();
    }
}
