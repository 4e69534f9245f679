package com.elnonex.obdatro.serviceMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.MotionRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataLogTest {

	@After
	public void restore() {
		new LogMsg().setMask(0);
		Config.enableDebugSettings = false;
	}

	@Test
	public void aRunWritesSamplesKeysAndTheSummaryToTheSessionFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("maxSpeedChange", "129")
				.putString("logMasks", "0x" + Long.toHexString(LogMsg.Mask.ExcelAccelLoc.msgId))
				.commit();
		MotionRig rig = MotionRig.started();
		assertTrue(LogMsg.Mask.ExcelAccelLoc.log);
		rig.advance(1000);
		rig.controller.destroy();

		File[] files = new File(Environment.getExternalStorageDirectory(), "sense_motion").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("SM\\d{14}_0\\.txt"));
		String text = new String(Files.readAllBytes(files[0].toPath()));
		assertTrue("accelerometer rows", text.contains("\n\t11\t"));
		assertTrue("a state key row", text.contains("\tstateEnter timestamp prevState currentState latestEvent\t"));
		assertTrue("the summary closes the file", text.matches("(?s).*\t" + 0x1234567 + "\t\\d+\t0\t0\n"));
	}
}
