/*
 * Fixed-capacity int buffer read in order by pop, which returns -1 once the read index reaches the
 * tail; clear resets every index under the object's lock.
 */
package obdatro;

public class IntQueue {
	private int[]	buffer;
	private int tail;
	private int readIndex;
	public  int size;
	private int count;
	private int capacity;
	
	public synchronized void clear() {
		tail=0;
		readIndex=0;
		size=0;
		count=0;
	}
	
	public IntQueue(int capacity) {
		this.capacity=capacity;
		buffer=new int[capacity];
		clear();		
	}
	
	synchronized public int pop() {
		if(readIndex==tail)
			return -1;
		return buffer[readIndex++];
	}
}
