/*
 * Screen that starts the motion service when created and shows a level and, unless told otherwise,
 * the state colour, both taken from the intent it was started or brought back with.
 */
package com.elnonex.obdatro.demonstration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elnonex.obdatro.ApServiceCom;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.states.StateServer;

/**
 * Control screen: starts the motion service with itself as ACTIVITY_NAME, which turns colour
 * display on, and shows the state colour and the level that StateServer relaunches it with.
 */
public class ControlService extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_service);
		ApServiceCom.startService(this, ApServiceCom.NO_BINDING, ControlService.class);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the latest relaunch.
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		TextView level = (TextView) findViewById(R.id.controlLevel);
		// The colour is set unless the intent says false; with no level given the text is "Level
		// 0".
		if (intent.getBooleanExtra("IS_CHANGECOLOR", true)) {
			level.setBackgroundColor(StateServer.color);
		}
		level.setText("Level " + intent.getIntExtra("LEVEL", 0));
	}
}
