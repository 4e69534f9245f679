package com.elnonex.obdatro.senseUsage;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.admin.AdminReceiver;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;

import obdatro.CallbackMessageHandler;

/**
 * Reminder activity. Dismissing it overrides the phone lock; when the reminder
 * is forced, it relaunches itself on stop while the telephony monitor still
 * reports the monitored event.
 */
public class ReminderScreen extends Activity implements View.OnClickListener {
	public static final String tag = "ReminderScreen";
	private boolean lockOverridden, preempted;
	private ComponentName deviceAdminComponent;

	enum DismissMode {
		DISMISS_FOR_TRIP, DISMISS_FOR_SCREEN_ON
	}

	public static final String UE_ACTION = "com.parkcall.android.FOREGROUND_CHECK";
	private IntentFilter foregroundFilter;

	/**
	 * Registered only between onResume and onPause, so it sets RESULT_OK on an ordered UE_ACTION
	 * broadcast only while this screen is resumed.
	 */
	private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UE_ACTION)) {
				if (LogMsg.Mask.SUC.log)
					Log.d(tag, "i'm in the foreground");
				this.setResultCode(Activity.RESULT_OK);
			}

		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dismissForTrip) {
			// Both buttons override the lock before finishing, which sets lockOverridden so onStop
			// does not relaunch the screen.
			if (!ApConfig.isForceReminder)
				overrideLock(DismissMode.DISMISS_FOR_TRIP);
			else
				overrideLock(DismissMode.DISMISS_FOR_SCREEN_ON);
			finish();
		} else if (id == R.id.dismissForever) {
			// The static flag is updated first and then committed, so the opt-out persists.
			ApConfig.isShowReminderScreen = false;
			ApConfig.preferences.edit()
					.putBoolean("isShowReminderScreen", ApConfig.isShowReminderScreen).commit();
			overrideLock(DismissMode.DISMISS_FOR_SCREEN_ON);
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// In forced mode, back still finishes the screen but overrides nothing, so onStop may
		// relaunch it.
		if (!ApConfig.isForceReminder) {
			overrideLock(DismissMode.DISMISS_FOR_SCREEN_ON);
			if (LogMsg.Mask.SUC.log)
				Log.i(tag, "onBackPressed");

		}

	}

	private long lastInteractionTime;

	@Override
	public void onUserInteraction() {
		// Forced mode records no interaction time, so the leave check below never runs.
		if (ApConfig.isForceReminder)
			return;
		lastInteractionTime = System.currentTimeMillis();
		super.onUserInteraction();
		Log.i(tag, "Interaction");
	}

	@Override
	public void onUserLeaveHint() {
		if (ApConfig.isForceReminder)
			return;
		long uiDelta = System.currentTimeMillis() - lastInteractionTime;
		Log.i(tag, "onUserLeaveHint: uiDelta = " + uiDelta);
		super.onUserLeaveHint();
		// Leaving within 500 ms of a touch counts as dismissal. A touch at t and a leave hint at
		// t+300 overrides; t+2000 does not. With no touch, lastInteractionTime stays 0 and the
		// delta is huge.
		if (uiDelta < 500)
			overrideLock(DismissMode.DISMISS_FOR_SCREEN_ON);
		else
			Log.i(tag, "We are leaving, but will probably be back shortly!");
	}

	/**
	 * Sets lockOverridden even when the service is absent, so onStop still skips the relaunch.
	 */
	private void overrideLock(DismissMode dismissMode) {
		ServiceMotion serviceMotionObj = ServiceMotion.getInstance();
		if (serviceMotionObj != null) {

			if (LogMsg.Mask.SUC.log)
				Log.i(tag, "before sending LOCK_OVERRIDE");

			if (!CallbackMessageHandler.instance
					.sendEmptyMessage(CallbackMessageHandler.MSG_SUC_LOCK_OVERRIDE_STARTED))
				if (LogMsg.Mask.ErrorMsg.log)
					Log.e(tag, "sendEmptyMessage to callback failed");

			serviceMotionObj.clientServerHdl.sendUpdate(
					ClientEvent.OVERRIDE_PHONELOCK, -1, -1, -1, -1, -1);
		}
		lockOverridden = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lockOverridden = false;
		preempted = false;
	}

	/**
	 * A true "finish" extra marks the lock overridden before finishing, so onStop will not
	 * relaunch. A missing extra counts as false.
	 */
	boolean handleFinishIntent(Intent intent) {
		boolean finish = intent.getBooleanExtra("finish", false);
		if (finish) {
			lockOverridden = true;
			finish();
		}

		if (LogMsg.Mask.SUC.log)
			Log.i(tag, "exit finish = " + finish);
		if (LogMsg.Mask.ToastMsgs.log)
			Toast.makeText(this, tag + " finish = " + finish,
					Toast.LENGTH_LONG).show();
		return finish;
	}

	protected void onNewIntent(Intent intent) {
		if (LogMsg.Mask.ToastMsgs.log) {
			Toast.makeText(this, tag + "OnNewIntent entry", Toast.LENGTH_LONG)
					.show();
		}
		// The SINGLE_TOP relaunch from onStop arrives here with finish=false, so the instance on
		// top stays open.
		if (handleFinishIntent(intent))		
			return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		foregroundFilter = new IntentFilter();
		foregroundFilter.addAction(UE_ACTION);
		deviceAdminComponent = new ComponentName(this, AdminReceiver.class);
		lockOverridden = false;
		preempted = false;

		// A finish intent returns before any layout is set.
		if (handleFinishIntent(getIntent())) {
			return;
		}
		
		ServiceMotion serviceMotionObj = ServiceMotion.getInstance();
		if (serviceMotionObj == null) {

			if (LogMsg.Mask.ErrorMsg.log) {
				Log.e(tag, "service motion is not running");
			} 
			return;
		}
		
		if (serviceMotionObj.telephonyMonitor != null) {
			// finish() does not return; the layout is still set and the activity closes after
			// onCreate.
			if (serviceMotionObj.telephonyMonitor.callState != 3)
			
				finish();
		}
		
		setContentView(R.layout.reminder_screen);
		
		Button dismissForTrip = (Button) findViewById(R.id.dismissForTrip); 
		Button dismissForever = (Button) findViewById(R.id.dismissForever); 
		// In forced mode the buttons are hidden and have no listeners.
		if (!ApConfig.isForceReminder) {
			lastInteractionTime = 0;
			dismissForTrip
					.setText("Dismiss until screen is turned off");		
			dismissForTrip.setOnClickListener(this);
			dismissForever.setOnClickListener(this);
		} else {
			dismissForTrip.setVisibility(View.INVISIBLE);
			dismissForever.setVisibility(View.INVISIBLE);
			

		}
	}

	@Override
	protected void onResume() {
			super.onResume();
			registerReceiver(foregroundReceiver, foregroundFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(foregroundReceiver);
	}

	/*
	 * When the reminder is forced and was left without being dismissed,
	 * relaunch it while the monitored event persists
	 */

	@Override
	protected void onStop() {
		super.onStop();
		
		if (!ApConfig.isForceReminder)
			return;
		if (ApConfig.isShowReminderScreen) {

			// The override is used up once; the next stop relaunches again.
			if (lockOverridden) {
				lockOverridden = false;
				return;
			}

			ServiceMotion serviceMotionObj = ServiceMotion.getInstance();
			if (LogMsg.Mask.SUC.log)
				Log.i(tag,
						"onStop entry overridelock = " + lockOverridden
								+ "ApConfig.enableLock = "
								+ ApConfig.isShowReminderScreen
								+ "serviceMotionObje = " + serviceMotionObj
								+ "serviceMotionObj.telephonyMonitor = "
								+ (serviceMotionObj == null ? null : serviceMotionObj.telephonyMonitor));
			// Without the service or its telephony monitor, no relaunch happens.
			if (serviceMotionObj == null)
				return;
			if (serviceMotionObj.telephonyMonitor == null)
				return;

			if (LogMsg.Mask.SUC.log) {
				Log.i(tag, "onStop before checking event = "
						+ serviceMotionObj.telephonyMonitor.callState);
			}

			if ((!preempted)
					&& (serviceMotionObj.telephonyMonitor.callState == 3)) {
				if (LogMsg.Mask.SUC.log)
					Log.i(tag, "attempt to exit");

				if (ApConfig.restartLock) {
					if (!CallbackMessageHandler.instance
							.sendEmptyMessage(CallbackMessageHandler.MSG_SUC_SCREEN_RESTART))
						if (LogMsg.Mask.ErrorMsg.log)
							Log.e(tag, "sendEmptyMessage to callback failed");
				}
				

				Intent returnIntent = new Intent(this, ReminderScreen.class);

				/* If set, this activity will become the start of a new task on this history stack */
				returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				/* If set and the activity is already running in the current task, the activities
				 * on top of it are closed instead of launching a new instance.
				 */
				returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				/*  If set, this activity will not be launched if it is already running at the top of
				 *  the history stack.
				 */
				returnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// false keeps the relaunched or reused instance open in handleFinishIntent.
				returnIntent.putExtra("finish", false);

				startActivity(returnIntent);

				// The device is locked only when admin locking is configured and the admin is
				// active.
				if (ApConfig.activateDeviceAdmin) {
					DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
					if (dpm.isAdminActive(deviceAdminComponent)) {
						dpm.lockNow();
					}
				}
			} else {
				// The other branch clears preempted and sends message 105 instead of relaunching.
				if (preempted) {
					preempted = false;
				}

				if (LogMsg.Mask.SUC.log)
					Log.i(tag, "before activity preempted");

				if (!CallbackMessageHandler.instance
						.sendEmptyMessage(CallbackMessageHandler.MSG_SUC_ACTIVITY_PREEMPTED))
					if (LogMsg.Mask.ErrorMsg.log)
						Log.e(tag, "sendEmptyMessage to callback failed");
			}
		}
	}
}
