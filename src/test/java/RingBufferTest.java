/*
 * The buffer holds 3 slots, and pop() on an empty buffer gives the default 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingBufferTest {
	@Test
	public void popsOldestSlotsFirstAndCycles() {
		RingBuffer<Integer> myRingBuffer = new RingBuffer<Integer>(3, 0);
		assertEquals(0, (int) myRingBuffer.pop());
		// Pushing four values into three slots keeps only 2, 3 and 4. Pops then cycle through
		// those slots without emptying them, which gives 2, 3, 4, 2, 3.
		for (int i = 1; i <= 4; i++) myRingBuffer.push(i);
		int[] expected = { 2, 3, 4, 2, 3 };
		for (int e : expected) assertEquals(e, (int) myRingBuffer.pop());
	}
}
