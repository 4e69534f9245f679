/*
 * Checks DataBlock's sample ring through its two readers. Samples come from getNext, the callback
 * queue and the writer buffer each keep their own read position, and blockQueue reports when a
 * block of blockLen samples is complete.
 */
package obdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBlockTest {

	/**
	 * The ring holds blocks times blockLen samples, so block(2, 2) gives the four reused samples
	 * of the second test.
	 */
	private static DataBlock<DoubleHolder> block(int blocks, int blockLen) {
		return new DataBlock<>(DoubleHolder[].class, DoubleHolder.class, blocks, blockLen, 0, null, null);
	}

	@Test
	public void theCallbackQueueAndTheWriterEachReadEverySampleInOrder() {
		DataBlock<DoubleHolder> block = block(2, 3);
		assertFalse(block.queue.hasData());
		for (int i = 1; i <= 4; i++) {
			block.getNext().value = i;
			// With blockLen 3, only the third write completes a block, and the fourth write starts
			// the next one.
			assertEquals("a block is full after every third sample", i == 3, block.blockQueue.isFull());
		}
		assertEquals(4, block.getCount());
		assertEquals("the block being filled begins at the fourth", 3, block.getIndex());
		for (int i = 1; i <= 4; i++) {
			assertEquals(i, block.queue.poll().value, 0);
		}
		assertNull(block.queue.poll());
		assertEquals("the writer reads on its own", 1, block.buffer.poll().value, 0);
		// Advancing the writer to index 3 skips samples 2 and 3, so its next poll returns the
		// fourth.
		block.buffer.advance(block.getIndex());
		assertEquals(4, block.buffer.poll().value, 0);
	}

	@Test
	public void aReaderLeftARingBehindLosesTheOldestAndClearDropsWhatWaits() {
		DataBlock<DoubleHolder> block = block(2, 2);
		DoubleHolder first = block.getNext();
		for (int i = 2; i <= 4; i++) {
			block.getNext().value = i;
		}
		DoubleHolder fifth = block.getNext();
		assertSame("the ring of four reuses its samples", first, fifth);
		fifth.value = 5;
		block.getNext().value = 6;
		// Writes 5 and 6 reused the slots of samples 1 and 2, so the lagging queue resumes at 3.
		assertEquals(3, block.queue.poll().value, 0);
		block.blockQueue.clear();
		assertFalse(block.queue.hasData());
		block.getNext().value = 8;
		assertTrue(block.queue.hasData());
		assertEquals(8, block.queue.poll().value, 0);
	}
}
