/*
 * Producers call getNext and fill the returned slot; the count of samples handed out is the single
 * clock for everything. The readers queue and buffer hold absolute positions compared with count,
 * so each reads at its own pace, and one left more than capacity behind skips ahead; Blocks tests
 * the count against blockLen. allocate, run on first use or by reserve, rebuilds the ring and sets
 * count and both positions to zero. Every method locks the DataBlock itself, so producer and
 * readers may be on different threads.
 */
package obdatro;

import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.Array;

/**
 * The sample store between a producer (the sensor or GPS callback), the callback thread and the
 * data writer: a ring of preallocated samples that the producer fills in place. The callback
 * thread takes them through queue, the writer through buffer, a block of blockLen samples at a
 * time (blockLen 0: nothing is written).
 */
public class DataBlock<T> {
    /**
     * The callback thread's unit; queueBlocks of these set a lower bound on capacity.
     */
    private static final int QUEUE_BLOCK = 256;

    private final Class<T[]> arrayClass;
    private final Class<T> itemClass;
    private final int blockLen;
    /**
     * Grows only through reserve, which then rebuilds the ring.
     */
    private int capacity;
    private T[] ring;
    /** Samples handed out since the start; the next one goes to ring[count % capacity]. */
    private long count;
    /**
     * lastSampleTime 0 means no sample has come yet.
     */
    private long lastSampleTime, elapsed;

    public final Reader queue = new Reader();
    public final Reader buffer = new Reader();
    public final Blocks blockQueue = new Blocks();

    /**
     * blocks: blocks of blockLen samples the ring holds for the writer; queueBlocks: blocks of
     * 256 samples it holds at least for the callback thread.
     */
    public DataBlock(Class<T[]> arrayClass, Class<T> itemClass, int blocks, int blockLen,
                     int queueBlocks, Context context, MotionDataWriter writer) {
        this.arrayClass = arrayClass;
        this.itemClass = itemClass;
        this.blockLen = blockLen;
        // blocks 4 of blockLen 100 need 400 slots and queueBlocks 2 need 512, so capacity is 512;
        // the ring itself is made later.
        this.capacity = Math.max(blocks * blockLen, queueBlocks * QUEUE_BLOCK);
    }

    /**
     * Creates the samples of the ring; getNext does it when nobody did.
     */
    public synchronized void allocate() {
        // The new ring is complete before it replaces the old one, so a failed creation leaves the
        // old ring and counts as they were.
        T[] newRing = arrayClass.cast(Array.newInstance(itemClass, capacity));
        try {
            for (int i = 0; i < capacity; i++) {
                newRing[i] = itemClass.newInstance();
            }
        } catch (InstantiationException e) {
            throw new IllegalStateException(itemClass.getName() + " can not be created", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(itemClass.getName() + " can not be created", e);
        }
        ring = newRing;
        // All samples of the old ring are dropped along with the counts.
        count = 0;
        queue.position = buffer.position = 0;
    }

    /**
     * The slot for the next sample, to be filled in place; it is counted in at once.
     */
    public synchronized T getNext() {
        if (ring == null) {
            allocate();
        }
        // With capacity 512, count 515 goes to slot 3, over the sample from count 3.
        T slot = ring[(int) (count % capacity)];
        count++;
        long now = SystemClock.elapsedRealtime();
        // Measured on the elapsedRealtime clock when the slot is handed out, not when it is
        // filled.
        elapsed = lastSampleTime == 0 ? 0 : now - lastSampleTime;
        lastSampleTime = now;
        return slot;
    }

    /**
     * Milliseconds between the last two samples (0 after the first).
     */
    public synchronized long elapsedSinceLast() {
        return elapsed;
    }

    public synchronized long getCount() {
        return count;
    }

    /**
     * Where the block being filled now begins.
     */
    public synchronized int getIndex() {
        // blockLen 100 and count 257 give 200; with blockLen 0 it is count itself.
        return blockLen > 0 ? (int) (count - count % blockLen) : (int) count;
    }

    /**
     * A reader's place in the ring; a reader left more than a ring behind loses the oldest samples.
     */
    public class Reader {
        /**
         * An absolute sample number, like count; its slot is position % capacity.
         */
        private long position;

        /**
         * The next sample not yet read, or null.
         */
        public T poll() {
            synchronized (DataBlock.this) {
                // With capacity 512, count 1000 and position 300, the samples before 488 are
                // overwritten, so reading resumes at 488.
                if (position < count - capacity) {
                    position = count - capacity;
                }
                if (position >= count) {
                    return null;
                }
                return ring[(int) (position++ % capacity)];
            }
        }

        public boolean hasData() {
            synchronized (DataBlock.this) {
                // A lapped reader counts as having data; poll then moves it ahead.
                return position < count;
            }
        }

        /**
         * Moves the reader to the sample with that index.
         */
        public void advance(int index) {
            synchronized (DataBlock.this) {
                // With count 1000 and capacity 512, index 2000 becomes 1000 and index 100 becomes
                // 488.
                position = Math.max(Math.min(index, count), count - capacity);
            }
        }
    }

    /**
     * The ring seen as blocks of blockLen samples.
     */
    public class Blocks {

        /**
         * Drops what is waiting for the callback thread.
         */
        public void clear() {
            synchronized (DataBlock.this) {
                // Only the callback thread's reader moves; the writer's buffer keeps its place.
                queue.position = count;
            }
        }

        /**
         * Makes the ring hold at least n blocks, keeping nothing that waited in it.
         */
        public void reserve(int n) {
            synchronized (DataBlock.this) {
                // With blockLen 100 and capacity 512, reserve(5) keeps the ring, and reserve(6)
                // makes it 600 and reallocates, which resets count and both readers.
                if (ring == null || n * blockLen > capacity) {
                    capacity = Math.max(capacity, n * blockLen);
                    allocate();
                }
            }
        }

        /**
         * True when the last sample completed a block for the writer.
         */
        public boolean isFull() {
            synchronized (DataBlock.this) {
                // With blockLen 100, count 300 is full right after the 300th sample; the next
                // getNext makes it false, so a check after later samples misses it.
                return blockLen > 0 && count > 0 && count % blockLen == 0;
            }
        }
    }
}
