package com.elnonex.obdatro.senseUsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.TestHost;
import com.elnonex.obdatro.demonstration.ControlService;
import com.elnonex.obdatro.serviceMotion.Register;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SenseUsageTest {
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@After
	public void restore() {
		ApConfig.enableDemSettings = false;
		ApConfig.activateDeviceAdmin = false;
		ApConfig.disableSenseUsageAp = false;
		Register.telematicsMode = true;
	}

	private static String label(SenseUsage screen) {
		return ((TextView) screen.findViewById(R.id.isAppReady)).getText().toString();
	}

	@Test
	public void theMainScreenShowsReadyStartsTheServiceAndAsksForDeviceAdmin() {
		MotionRig.forgetSettings();
		TestHost.register();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("activateDeviceAdmin", true).commit();
		SenseUsage screen = Robolectric.buildActivity(SenseUsage.class).setup().get();
		assertNotNull(screen.getSupportActionBar());
		assertEquals("Ready", label(screen));
		Intent service = app.getNextStartedService();
		assertEquals(ServiceMotion.class.getName(), service.getComponent().getClassName());
		assertEquals(ReminderScreen.class.getName(), service.getStringExtra("ACTIVITY_NAME"));
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void theMenuDisablesAndEnablesSensingAndOpensItsScreens() {
		MotionRig.forgetSettings();
		TestHost.register();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enableDemSettings", true).commit();
		SenseUsage screen = Robolectric.buildActivity(SenseUsage.class).setup().get();
		app.clearStartedServices();
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.enableApp).isVisible());
		assertTrue(menu.findItem(R.id.controlService).isVisible());
		assertFalse(menu.findItem(R.id.registerBluetooth).isVisible());

		shadowOf(screen).clickMenuItem(R.id.disableApp);
		assertEquals("Disabled", label(screen));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("disableSenseUsageAp", false));
		assertEquals(ServiceMotion.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.enableApp).isVisible());
		shadowOf(screen).clickMenuItem(R.id.enableApp);
		assertEquals("Ready", label(screen));
		assertNotNull(app.getNextStartedService());

		shadowOf(screen).clickMenuItem(R.id.settings);
		assertEquals("host.SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
		shadowOf(screen).clickMenuItem(R.id.about);
		assertEquals("host.ABOUT", shadowOf(screen).getNextStartedActivity().getAction());
		shadowOf(screen).clickMenuItem(R.id.demScreenSettings);
		assertEquals(DemScreenSettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.controlService);
		assertEquals(ControlService.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.senseUsageHistory);
		assertEquals(ConfigContactsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.registerBluetooth);
		assertEquals(RegisterBluetooth.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpPromptsAuthorizeThenConfirm() {
		MotionRig rig = new MotionRig().start(ReminderScreen.class);
		rig.host.messages.clear();
		Robolectric.buildActivity(SenseUsage.class).setup();
		AlertDialog authorize = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		authorize.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rig.idle();
		assertEquals(Integer.valueOf(1), rig.host.messages.get(rig.host.messages.size() - 1));

		Register.setSignupStarted("42", "token", "key", "driver");
		Register.telematicsMode = false;
		Robolectric.buildActivity(SenseUsage.class).setup();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rig.idle();
		assertEquals(Integer.valueOf(2), rig.host.messages.get(rig.host.messages.size() - 1));
	}

	@Test
	public void aDisabledAppShowsDisabledAndStartsNothing() {
		MotionRig.forgetSettings();
		TestHost.register();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("disableSenseUsageAp", true).commit();
		SenseUsage screen = Robolectric.buildActivity(SenseUsage.class).setup().get();
		assertEquals("Disabled", label(screen));
		assertNull(app.getNextStartedService());
	}
}
