/*
 * Fixed ring queue of reusable objects: callers write into the object getNextObj returns instead
 * of adding new ones, and read the oldest through dequeue, getFront or get.
 */
package com.elnonex.commonlib.utils;

import java.lang.reflect.Array;

/**
 * A ring of qLen objects allocated once. getNextObj hands out the slot at the back (its old
 * contents are to be overwritten) and counts it in; dequeue hands out the oldest and counts it out.
 */
public class ArrayQueue<T> {
	private final T[] items;
	/**
	 * front is the oldest slot and back the next one to hand out; front == back both when empty
	 * and when full, so currentSize tells them apart.
	 */
	public int front, back, currentSize;
	public final int qLen;

	public ArrayQueue(Class<T[]> arrayClass, Class<T> itemClass, int capacity) {
		qLen = capacity;
		items = arrayClass.cast(Array.newInstance(itemClass, capacity));
		try {
			for (int i = 0; i < capacity; i++) {
				// Each item class needs a public no-argument constructor, or construction fails
				// with IllegalArgumentException.
				items[i] = itemClass.newInstance();
			}
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(itemClass.getName() + " needs a public no-argument constructor", e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(itemClass.getName() + " needs a public no-argument constructor", e);
		}
		makeEmpty();
	}

	public void makeEmpty() {
		front = back = currentSize = 0;
	}

	public boolean isEmpty() {
		return currentSize == 0;
	}

	public boolean isNotFull() {
		return currentSize < qLen;
	}

	/**
	 * The next free slot's object; when the ring is full the oldest is given up for it.
	 */
	public T getNextObj() {
		if (currentSize == qLen) {
			// With qLen 3 full and front = back = 0, this drops items[0] from the front, then
			// hands it out again as the newest, leaving front 1, back 1 and size 3.
			dequeue();
		}
		T obj = items[back];
		back = (back + 1) % qLen;
		currentSize++;
		return obj;
	}

	/**
	 * The oldest object, taken out; null when empty.
	 */
	public T dequeue() {
		if (currentSize == 0) {
			return null;
		}
		T obj = items[front];
		front = (front + 1) % qLen;
		currentSize--;
		return obj;
	}

	public T getFront() {
		return currentSize == 0 ? null : items[front];
	}

	/**
	 * The i-th object from the oldest.
	 */
	public T get(int i) {
		// i is not checked against currentSize; with front 2 and qLen 3, i = 2 wraps to items[1].
		return items[(front + i) % qLen];
	}
}
