package com.elnonex.obdatro.serviceMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.MotionRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DataLogTest {

	@After
	public void restore() {
		new LogMsg().setMask(0);
		Config.enableDebugSettings = false;
	}

	@Test
	public void aRunWritesSamplesKeysAndTheSummaryToTheSessionFile() throws Exception {
		MotionRig.logToStorage();
		MotionRig rig = MotionRig.started();
		assertTrue(LogMsg.Mask.ExcelAccelLoc.log);
		rig.shake = 0.5f;
		rig.advance(3000); // in a car, where the gyroscope runs
		rig.controller.destroy();

		File[] files = MotionRig.loggedFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("SM\\d{14}_0\\.txt"));
		String text = new String(Files.readAllBytes(files[0].toPath()));
		assertTrue("accelerometer rows", text.contains("\n\t11\t"));
		assertTrue("a state key row", text.contains("\tstateEnter timestamp prevState currentState latestEvent\t"));
		assertTrue("angle rows carry the mode the tracker began in",
				Pattern.compile("\tMetric10 [^\t]*\t\\d+\t[^\t]+\t[^\t]+\t-1\\.0\n").matcher(text).find());
		Matcher summary = Pattern.compile("\t" + 0x1234567 + "\t\\d+\t(\\d+)\t0\n$").matcher(text);
		assertTrue("the summary closes the file", summary.find());
		int gyroRows = text.split("\n\t14\t", -1).length - 1;
		assertTrue(gyroRows > 0);
		assertEquals("a row for every gyroscope sample counted", Integer.parseInt(summary.group(1)), gyroRows);
	}
}
