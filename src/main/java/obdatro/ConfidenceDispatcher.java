/*
 * Holds the in-car and exit scores in static fields, so there is one count per process. dispatch
 * adds a trigger's level to the in-car score, floored at -100, and on the upward crossing of 200
 * asks StateServer for the cyan colour and the GPS cycle; dispatchExit does the same for the exit
 * score at 100 and moves the state machine out of INCAR. init stores the collaborators and zeroes
 * everything; refresh and reset restart the two scores separately.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;

/**
 * The in-car confidence of MAYBE_INCAR and the exit confidence of INCAR_MAYBE_EXITING, sibling of
 * SleepConfidenceTracker. Triggers add their level to a static score. Crossing
 * EXPENSIVE_OPER_READY upward starts the GPS cycle; at HIGH_CONFIDENCE a GPS speed is accepted at
 * once; the exit score crossing EXIT_READY leaves INCAR for OUTSIDE / OUTSIDE_MOVING. init must
 * run before dispatch.
 */
public class ConfidenceDispatcher {

	private static String TAG = "ConfidenceDispatcher";
	/**
	 * The in-car score that the last MAYBE_INCAR period reached; refresh publishes it.
	 */
	public static int confidenceLevel;
	/**
	 * Each score keeps its value from before the last trigger, so a crossing is seen only on the
	 * step that passes a phase.
	 */
	private static int score, prevScore, exitScore, prevExitScore;

	public enum Phase
	{
		EXPENSIVE_OPER_READY(200, R.color.Cyan), HIGH_CONFIDENCE(400, R.color.Green),
		EXIT_READY(100, R.color.Gray), RESET(0, R.color.Red), MIN(-100, R.color.Red);

		/**
		 * Package-visible; setColorId changes the colour for every user of the phase.
		 */
		int level, colorId;

		Phase(int l, int cid)
		{
			level = l;
			colorId = cid;
		}

		public void setColorId(int cId)
		{
			colorId = cId;
		}

		public int getLevel()
		{
			return level;
		}
	}

	/**
	 * In-car triggers count up for signs of driving and down for signs of a still or handled
	 * phone; exit triggers count up for signs of leaving the car. CHANGE_LEVEL, GRAVRAW_ANGLE and
	 * M6HIGH_VAR take the level set just before their dispatch.
	 */
	public enum Trigger
	{
		MOVE_DETECT_TIMER(-50), ENTRY_UNSTEADY(-10), CHANGE_LEVEL(0), GRAVRAW_ANGLE(0),
		STATIONARY(-20), CONSEC_STATIONARY(-40), M6HIGH_VAR(0), AC_SIM_MAYBE_MOVING_INCAR(100),
		HARDBRAKE(62), RAPIDCHANGEINSPEED(25), CORNERING(186), TEL_CELLCHANGE(30), SV_COMB(24),
		AC_ADD_VARVEL_RATIO(30), AC_VARVEL_RATIO(30), EXPENSIVE_OPER_READY(0), GPS_NOTAVAILABLE(0),
		INCAR_EXIT_UNSTEADY(60), INCAR_EXIT_CORNERING(-60), ACW_EXIT_SLOWWALKING(50),
		INCAR_EXIT_BUMPS(30), INCAR_EXIT_NOTMOVING(10), INCAR_EXIT_MAYBE_VAR(-30);

		int level;

		Trigger(int l)
		{
			level = l;
		}

		public void setLevel(int l)
		{
			level = l;
		}

		public int getLevel()
		{
			return level;
		}
	}

	private static StateServer stateServer;
	private static ServiceMotion motion;
	private static Metric6Detector sensorData;

	public static void init(StateServer ss, ServiceMotion service, Metric6Detector sd)
	{
		stateServer = ss;
		motion = service;
		sensorData = sd;
		// Everything starts at RESET, which is 0.
		score = prevScore = confidenceLevel = Phase.RESET.getLevel();
		reset();
	}

	/**
	 * Publishes the score reached so far in confidenceLevel and starts a new in-car count, so
	 * each MAYBE_INCAR period crosses its phases afresh.
	 */
	public static void refresh()
	{
		confidenceLevel = score;
		// A period that ends at 260 publishes 260, and the next period starts from 0, so it can
		// cross 200 again.
		score = prevScore = Phase.RESET.getLevel();
	}

	/**
	 * Exit confidence starts from zero.
	 */
	public static void reset()
	{
		exitScore = prevExitScore = Phase.RESET.getLevel();
	}

	public static boolean isHighConfidence()
	{
		// True from 400 up, counting only since the last refresh.
		return score >= Phase.HIGH_CONFIDENCE.getLevel();
	}

	private static boolean crossedUp(int prev, int now, Phase phase)
	{
		// prev 190 and now 215 cross 200; 215 to 240 does not, and neither does a fall.
		return now >= phase.getLevel() && prev < phase.getLevel();
	}

	public static void dispatch(Trigger trigger)
	{
		prevScore = score;
		// A score of 50 jumps to 200 and crosses, starting the GPS; a score of 300 stays 300 and
		// nothing starts.
		if (trigger == Trigger.EXPENSIVE_OPER_READY)
			// A stable Bluetooth connection is enough on its own to try the GPS.
			score = Math.max(score, Phase.EXPENSIVE_OPER_READY.getLevel());
		else
			score += trigger.getLevel();
		// MOVE_DETECT_TIMER at -80 gives -130, held at -100, so a run of negative triggers cannot
		// bury the score.
		if (score < Phase.MIN.getLevel())
			score = Phase.MIN.getLevel();

		if (LogMsg.Mask.UnfrequentMsg.log)
			Log.d(TAG, "dispatch " + trigger + " score " + prevScore + " -> " + score);

		// Fires once per crossing; the score must drop below 200 and rise again to start the cycle
		// anew.
		if (crossedUp(prevScore, score, Phase.EXPENSIVE_OPER_READY)) {
			stateServer.changeColor(Phase.EXPENSIVE_OPER_READY.colorId);
			stateServer.startLongOper();
		}
	}

	/**
	 * Adds to the exit score; reaching EXIT_READY leaves INCAR, and INCAR.onExit starts the
	 * trip-end window.
	 */
	public static void dispatchExit(Trigger trigger)
	{
		prevExitScore = exitScore;
		// 60 plus INCAR_EXIT_UNSTEADY's 60 makes 120, which crosses 100; INCAR_EXIT_CORNERING at
		// -80 gives -100.
		exitScore = Math.max(exitScore + trigger.getLevel(), Phase.MIN.getLevel());

		if (LogMsg.Mask.UnfrequentMsg.log)
			Log.d(TAG, "dispatchExit " + trigger + " exit score " + prevExitScore + " -> " + exitScore);

		if (crossedUp(prevExitScore, exitScore, Phase.EXIT_READY)) {
			StateServer.StateMachine sm = stateServer.stateMachine;
			// Exit comes first, then entry: exitStates gets the current state and INCAR, then
			// enterStates gets OUTSIDE and OUTSIDE_MOVING.
			sm.exitStates(sm.getCurrentStateOf(), StateServer.StateMachine.State.INCAR);
			sm.enterStates(StateServer.StateMachine.State.OUTSIDE,
					StateServer.StateMachine.State.OUTSIDE_MOVING);
		}
	}
}
