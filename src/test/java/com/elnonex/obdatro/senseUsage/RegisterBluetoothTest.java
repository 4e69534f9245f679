/*
 * Checks the Bluetooth registration screen. With no device connected, registering says so in a
 * toast. After an ACL connection broadcast, registering marks that device as stable in
 * MacsTableManager, and the mark is still there after the table is loaded again.
 */
package com.elnonex.obdatro.senseUsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.Cache;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import obdatro.BluetoothMonitor;
import obdatro.MacsTableManager;

@RunWith(RobolectricTestRunner.class)
public class RegisterBluetoothTest {

	@After
	public void restore() {
		// isBTbasedDetection is static, so it is reset for the tests that follow.
		ApConfig.isBTbasedDetection = false;
	}

	@Test
	public void registeringMakesTheConnectedDeviceTheCarOrSaysNoneIsConnected() throws Exception {
		MotionRig rig = MotionRig.started();
		RegisterBluetooth screen = Robolectric.buildActivity(RegisterBluetooth.class).setup().get();
		screen.findViewById(R.id.rbRegisterButton).performClick();
		assertEquals("No Bluetooth device is connected", ShadowToast.getTextOfLatestToast());

		ApConfig.isBTbasedDetection = true;
		// Detection is switched on and a monitor is started before the broadcast, so the
		// connection that follows has a monitor to reach.
		new BluetoothMonitor(rig.context).initService();
		// A fixed address on the default adapter, used as the car throughout the test.
		BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		rig.context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		rig.idle();
		// The connection is saved in the background too; registering comes after it.
		for (int wait = 0; wait < 100 && !Cache.getInstance(rig.context).getJson().contains(car.getAddress()); wait++) {
			Thread.sleep(20);
		}
		screen.findViewById(R.id.rbRegisterButton).performClick();
		assertTrue(MacsTableManager.getInstance(rig.context).getOrCreateMac("00:11:22:33:44:55", null).isStable());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is registered as your car"));

		// The table is saved in the background; a new table, as after a restart, still holds the car.
		Field instance = MacsTableManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		boolean kept = false;
		// Each try drops the singleton so that getInstance builds a new table, checking for up to
		// 2 s whether the saved table holds the car as stable.
		for (int wait = 0; wait < 100 && !kept; wait++) {
			Thread.sleep(20);
			instance.set(null, null);
			kept = MacsTableManager.getInstance(rig.context).getOrCreateMac("00:11:22:33:44:55", null).isStable();
		}
		assertTrue(kept);
	}
}
