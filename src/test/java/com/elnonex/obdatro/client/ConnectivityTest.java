/*
 * Checks that connectivity and Wi-Fi broadcasts arriving while the motion service runs reach the
 * host as empty messages, in order.
 */
package com.elnonex.obdatro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.senseUsage.ReminderScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

	/** A Wi-Fi network in the given state; like a real one, it reports no reason. */
	private static NetworkInfo network(NetworkInfo.DetailedState detail, NetworkInfo.State state) {
		// Subtype 0 and available; only the detailed state and the state differ between the
		// networks this builds.
		return ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
	}

	@Test
	public void networkAndWifiChangesReachTheHostsClient() {
		MotionRig rig = new MotionRig();
		Context context = rig.context;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		// The active network is set before start, so the service finds it up as soon as it starts.
		shadowOf(connectivity).setActiveNetworkInfo(up);
		rig.start(ReminderScreen.class);
		assertTrue("the network is up when the service starts", NetworkConService.connected);
		// Clearing drops whatever the start itself sent, so the assertions see only what the
		// broadcasts cause.
		rig.host.messages.clear();

		for (NetworkInfo info : new NetworkInfo[] {
				network(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED), up}) {
			shadowOf(connectivity).setActiveNetworkInfo(info);
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			rig.idle();
		}
		// A disconnect followed by a reconnect gives the messages 64 and then 8, one for each
		// broadcast.
		assertEquals(Arrays.asList(64, 8), rig.host.messages);

		rig.host.messages.clear();
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, up));
		context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
		rig.idle();
		// A Wi-Fi network state broadcast carrying a connected network gives 8, the same value the
		// connectivity reconnect gave, and a supplicant connected broadcast gives 16.
		assertEquals(Arrays.asList(8, 16), rig.host.messages);
	}
}
