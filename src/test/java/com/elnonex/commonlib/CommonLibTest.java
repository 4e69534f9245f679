/*
 * Checks that ArrayQueue behaves as a fixed ring of preallocated DoubleHolder objects: getNextObj
 * hands out a slot to fill, dequeue frees the front, and get counts from the front.
 */
package com.elnonex.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.elnonex.commonlib.utils.ArrayQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		// With all three slots filled, dequeuing frees the first one, so the next getNextObj wraps
		// to that same object and index 0 now reads 2.
		DoubleHolder wrapped = q.getNextObj();
		assertSame("the freed slot is handed out again", first, wrapped);
		wrapped.value = 4;
		assertEquals(2, q.get(0).value, 0);
		assertEquals(3, q.get(1).value, 0);
		assertEquals(4, q.get(2).value, 0);
		assertEquals(2, q.getFront().value, 0);
		q.makeEmpty();
		assertTrue(q.isEmpty());
		// An emptied queue returns null from dequeue rather than throwing.
		assertNull(q.dequeue());
	}
}
