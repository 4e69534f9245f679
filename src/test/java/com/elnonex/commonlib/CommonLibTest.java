package com.elnonex.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.Cache;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.MotionRig;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;

import obdatro.DoubleHolder;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {

	@Test
	public void arrayQueueIsARingOfReusedObjects() {
		ArrayQueue<DoubleHolder> q = new ArrayQueue<>(DoubleHolder[].class, DoubleHolder.class, 3);
		assertTrue(q.isEmpty());
		DoubleHolder first = q.getNextObj();
		first.value = 1;
		q.getNextObj().value = 2;
		q.getNextObj().value = 3;
		assertFalse(q.isNotFull());
		assertSame(first, q.dequeue());
		DoubleHolder wrapped = q.getNextObj();
		assertSame("the freed slot is handed out again", first, wrapped);
		wrapped.value = 4;
		assertEquals(2, q.get(0).value, 0);
		assertEquals(3, q.get(1).value, 0);
		assertEquals(4, q.get(2).value, 0);
		assertEquals(2, q.getFront().value, 0);
		q.makeEmpty();
		assertTrue(q.isEmpty());
		assertNull(q.dequeue());
	}

	@Test
	public void setMaskSwitchesExactlyTheMaskedLogs() {
		new LogMsg().setMask(LogMsg.Mask.SUC.msgId | LogMsg.Mask.ExcelLoc.msgId);
		for (LogMsg.Mask m : LogMsg.Mask.values()) {
			assertEquals(m.name(), m == LogMsg.Mask.SUC || m == LogMsg.Mask.ExcelLoc, m.log);
		}
		new LogMsg().setMask(0);
		assertFalse(LogMsg.Mask.SUC.log);
	}

	@Test
	public void apConfigLoadsAndPersistsItsSettings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("enablePlayText", true).putString("respMsgToSend", "later").commit();
		MotionRig.forgetSettings();
		ApConfig.getInstance(context);
		assertTrue(ApConfig.enablePlayText);
		assertEquals("later", ApConfig.respMsgToSend);

		ApConfig.disableServiceComponent(true);
		ApConfig.disableSenseUsageAp = false;
		ApConfig.init(context);
		assertTrue("the choice was persisted", ApConfig.disableSenseUsageAp);
		ApConfig.disableServiceComponent(false);
		ApConfig.enablePlayText = false;
	}

	@Test
	public void cacheKeepsAnObjectAcrossInstances() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Type type = new TypeToken<Map<String, Integer>>() {}.getType();
		Cache.getInstance(context).putObject("k", Map.of("a", 1), type);
		Field instance = Cache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Map<String, Integer> back = (Map<String, Integer>) Cache.getInstance(context).getObject("k", type);
		assertEquals(Integer.valueOf(1), back.get("a"));
		assertEquals("{\"k\":{\"a\":1}}", Cache.getInstance(context).getJson());
	}
}
