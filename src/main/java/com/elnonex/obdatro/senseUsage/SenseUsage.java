package com.elnonex.obdatro.senseUsage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.ApServiceCom;
import com.elnonex.obdatro.AppIf;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.admin.AdminReceiver;
import com.elnonex.obdatro.demonstration.ControlService;
import com.elnonex.obdatro.serviceMotion.Register;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;

import obdatro.BluetoothStates;
import obdatro.DialogHost;

public class SenseUsage extends ActionBarActivity {

	private final String logTag = "SenseUsage";
	private static final CharSequence disabledLabel = "Disabled";
	private static final CharSequence readyLabel = "Ready";
	private Dialog dialog;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Matches request code 1 passed to startActivityForResult in init; the result is only
		// logged.
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				if (LogMsg.Mask.UnfrequentMsg.log)
					Log.i("DeviceAdminSample", "Admin enabled!");
			} else {
				if (LogMsg.Mask.UnfrequentMsg.log)
					Log.i("DeviceAdminSample", "Admin enable FAILED! resultCode = " + resultCode);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	
	
	/**
	 * Static so any activity can call it. The admin prompt appears only when device admin is
	 * configured and not yet active. The result goes to appCont's onActivityResult.
	 */
	public static void init(Activity appCont) {
		// ApConfig.init runs before getInstance and before the service starts.
		ApConfig.init(appCont);
		if(ApConfig.activateDeviceAdmin){
			DevicePolicyManager dpm = (DevicePolicyManager) appCont.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName deviceAdminComponent = new ComponentName(appCont, AdminReceiver.class);
			if (!dpm.isAdminActive(deviceAdminComponent)) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponent);

				if (LogMsg.Mask.UnfrequentMsg.log)
					Log.i("DeviceAdminSample", "className = " + deviceAdminComponent.getClassName());
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Additional text explaining why this needs to be added.");
				appCont.startActivityForResult(intent, 1);
			}
		}

		ApConfig.getInstance(appCont);
		if (LogMsg.Mask.UnfrequentMsg.log) {
			Log.d("SenseUsage", "onCreate: disableSenseUsageAp = " + ApConfig.disableSenseUsageAp);
		}
			// The service starts without binding and is given ReminderScreen as its reminder
			// activity.
			ApServiceCom.startService(appCont, ApServiceCom.NO_BINDING, ReminderScreen.class);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sense_usage);
		init(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// DialogHost holds this activity only between onStart and onStop.
		DialogHost.setActivity(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DialogHost.setActivity(this);
		
		if (LogMsg.Mask.UnfrequentMsg.log) {
			Log.i("SenseUsage", "onStart: disableSenseUsageAp = " + ApConfig.disableSenseUsageAp);
		}
	}

	/*
	 * Inflate the menu; this adds items to the action bar if it is present.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sense_usage_menu, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		/* go to a fixed UI state that enables or disables the applications
		 * relies on preferences check
		 */
		TextView appIsReady = (TextView) findViewById(R.id.isAppReady);

		// The label is reapplied on every resume, so it follows the current config.
		if (ApConfig.disableSenseUsageAp)
			appIsReady.setText(disabledLabel);
		else
			appIsReady.setText(readyLabel);

		ServiceMotion serviceMotion = ServiceMotion.getInstance();

		// Without the service or its handler, no sign-up dialog is shown.
		if (serviceMotion == null || serviceMotion.clientServerHdl == null) {
			if (LogMsg.Mask.ErrorMsg.log)
				Log.e("SenseUsage", "serviceMotion = null");		
			return;
		}
		
		// Dialog 8 appears while sign-up has not started, and dialog 4 while it is started but
		// unconfirmed. Neither appears once confirmed. showDialog builds each id once and reuses
		// it, so the application number in the text is fixed at first display.
		if (!Register.isSignupStarted()) {
			if ((serviceMotion.clientServerHdl != null)) {
				showDialog(8);
			}
		} else if (!Register.isSignupConfirmed() && serviceMotion.clientServerHdl != null) {
			showDialog(4);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/*
	 * UI logic is inverted in onPrepareOptionsMenu to handle toggling two
	 * states
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(LogMsg.Mask.UnfrequentMsg.log)
		{
			Log.i(logTag,"onPrepareOptionsMenu entry" + ApConfig.enableDemSettings);
		}
		
		// The register item is shown only when Bluetooth registration is configured.
		if(!ApConfig.isBluetoothRegister)
		{
			MenuItem menuItem = 	menu.findItem(R.id.registerBluetooth);
			menuItem.setVisible(false);
			menuItem.setEnabled(false);		
			
		}
		else{
			MenuItem menuItem = 	menu.findItem(R.id.registerBluetooth);
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
			}

		MenuItem enable = menu.findItem(R.id.enableApp);
		MenuItem disable = menu.findItem(R.id.disableApp);

		// Exactly one of enable and disable is visible, the opposite of disableSenseUsageAp.
		if (ApConfig.disableSenseUsageAp) {
			enable.setVisible(true);
			enable.setEnabled(true);

			disable.setVisible(false);
			disable.setEnabled(false);
		} else { // means the app is enabled
			disable.setVisible(true);
			disable.setEnabled(true);

			enable.setVisible(false);
			enable.setEnabled(false);
		}
		
		// The three debug items are always shown or hidden together.
		if(!ApConfig.enableDemSettings)
		{
			MenuItem menuItem = 	menu.findItem(R.id.demScreenSettings);
			menuItem.setVisible(false);
			menuItem.setEnabled(false);
			
			menuItem = 	menu.findItem(R.id.controlService);
			menuItem.setVisible(false);
			menuItem.setEnabled(false);
			
			menuItem = 	menu.findItem(R.id.senseUsageHistory);
			menuItem.setVisible(false);
			menuItem.setEnabled(false);
		}
		else{
			MenuItem menuItem = 	menu.findItem(R.id.demScreenSettings);
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
			
			menuItem = 	menu.findItem(R.id.controlService);
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
			
			menuItem = 	menu.findItem(R.id.senseUsageHistory);
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
			}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Handle action bar item clicks here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.settings) {
			if (LogMsg.Mask.UnfrequentMsg.log)
				Log.i("SenseUsage", "launching SenseUsageSettings activity");
			startActivity(AppIf.get().getSenseUsageSettingsIntent(this));
		} else if (id == R.id.about) {
			startActivity(AppIf.get().getAboutActivityIntent(this));
		} else if (id == R.id.enableApp) {
			// The label is set immediately rather than waiting for the next onResume.
			ApConfig.disableServiceComponent(false);
			ApServiceCom.startService(this, ApServiceCom.NO_BINDING, ReminderScreen.class);
			TextView appIsReady = (TextView) findViewById(R.id.isAppReady);
			appIsReady.setText(readyLabel);
		} else if (id == R.id.disableApp) {
			ApConfig.disableServiceComponent(true);
			ApServiceCom.stopService(this, ApServiceCom.NO_BINDING);
			TextView appIsReady = (TextView) findViewById(R.id.isAppReady);
			appIsReady.setText(disabledLabel);
		} else if(id == R.id.demScreenSettings)
		{
			startActivity(new Intent(this, DemScreenSettings.class));
			
			Toast.makeText(this, "Here you can set up your debug settings", Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.senseUsageHistory)
		{
			startActivity(new Intent(this, ConfigContactsActivity.class));
			

		}
		else if(id == R.id.controlService){
			startActivity(new Intent(this, ControlService.class));
		}
		
		else if(id == R.id.registerBluetooth)
		{
			// The BluetoothStates activity is started first, then RegisterBluetooth.
			BluetoothStates.startRegisterActivity(this);
			
			startActivity(new Intent(this, RegisterBluetooth.class));
		}
		 
		
		// Returns true for every item, so none reaches the superclass.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ServiceMotion serviceMotion = ServiceMotion.getInstance();
		// No dialog is built without the service. The click listeners read clientServerHdl from
		// the captured instance at click time.
		if (serviceMotion == null) {
			if (LogMsg.Mask.ErrorMsg.log)
				Log.e("SenseUsage", "entry onCreateDialog serviceMotion == null");
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {

		// Dialogs 4 and 16 both send message 2 on confirm; dialog 8 sends message 1.
		case 4:
				builder.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Want full service?")
				.setMessage(
						"\n\nFirst complete Sign Up at service.example using Application Number"
								+ Register.getAppNumber() + ".\n\n\n"
								+ "\n Finished Sign Up? Just confirm.\n")
				.setPositiveButton("Confirm",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								serviceMotion.clientServerHdl.sendEmptyMessage(2);		
							}
						})
				.setNegativeButton("Not Now", null);
			break;
			
		case 8:
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Failed to connect to service.example.")
					.setMessage("Full service will be provided as soon as you authorize.")
					.setPositiveButton("Authorize",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									serviceMotion.clientServerHdl.sendEmptyMessage(1);
								}
							})

					.setNegativeButton("Not Now", null);
			break;


	    case 16:
			builder.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Failed to complete signup.")
			.setMessage(
					"\n\nPlease check network connection or complete sign up at service.example using Application Number -"
							+ Register.getAppNumber() + ".\n\n\n"
							+ "\n Finished signup? Just confirm.\n")
			.setPositiveButton("Confirm",
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton) 
						{ 
							serviceMotion.clientServerHdl.sendEmptyMessage(2);		
						}
			})
			.setNegativeButton("Not Now", null);
		    break;
		}
		// The field keeps only the most recently created dialog.
		dialog = builder.create();
		return dialog;
	}

}
