package com.elnonex.obdatro.senseUsage;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.R;

import obdatro.ConnectionEntry;
import obdatro.MacsTableManager;

public class RegisterBluetooth extends Activity {
	
	
	
	private ApConfig apConfig;

	

	@Override
	protected void onStart() {
		super.onStart();
		// Config is fetched on every start and cleared in onDestroy.
		apConfig = ApConfig.getInstance(this);
		apConfig.getPrefs(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(LogMsg.Mask.UnfrequentMsg.log)
			Log.d("RegisterBluetooth", "onCreate entry RegisterBluetooth");
		this.setContentView(R.layout.register_bluetooth);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		apConfig = null;
	}
	
	
	
	/**
	 * Wired from the layout; an exception is reported only when toast logging is enabled.
	 */
	public void registerBluetoothHandler(View view) {
		try {
		if (view.getId() == R.id.rbRegisterButton) {
			// The device connected now becomes the car's: its correlation is raised until the
			// entry counts as stable, and the table is saved.
			MacsTableManager table = MacsTableManager.getInstance(this);
			ConnectionEntry entry = table.getConnectedEntry();
			if (entry == null) {
				Toast.makeText(this, "No Bluetooth device is connected", Toast.LENGTH_LONG).show();
				return;
			}
			while (!entry.isStable()) {
				entry.incrementCorrelation();
			}
			table.onMacUpdated(entry);
			table.saveBdFile();
			Toast.makeText(this, entry.deviceName + " is registered as your car", Toast.LENGTH_LONG).show();
		}
		} catch (Exception e) {
			if (LogMsg.Mask.ToastMsgs.log) {
				Toast.makeText(
						RegisterBluetooth.this,
						"Exception occured: Please enter a valid number for year and vehicle number "
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

	}
}
