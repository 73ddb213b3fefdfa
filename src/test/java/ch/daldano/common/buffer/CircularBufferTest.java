package ch.daldano.common.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CircularBufferTest {

	private static Integer[] range (int from, int to) {
		Integer[] values = new Integer[to - from];
		for (int i = from; i < to; i++) {
			values[i - from] = i;
		}
		return values;
	}

	/**
	 * A buffer of 4 holds 3 objects: the writer of 10 waits for the reader, who gets them in
	 * order, then null once the buffer is done and empty.
	 */
	@Test(timeout = 5000)
	public void testBlockingWrite () throws Exception {
		CircularBuffer<Integer> buffer = new CircularBuffer<>(4);
		Thread writer = new Thread(() -> {
			try {
				buffer.write(range(0, 10));
				buffer.done();
			} catch (CircularBufferException e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		for (int i = 0; i < 10; i++) {
			assertEquals(Integer.valueOf(i), buffer.read());
		}
		writer.join();
		assertNull(buffer.read());
	}

	/**
	 * One usable slot, two writers and one reader waiting on the same monitor: every wake-up must
	 * reach a thread that can go on.
	 */
	@Test(timeout = 10000)
	public void testTwoWritersOneSlot () throws Exception {
		CircularBuffer<Integer> buffer = new CircularBuffer<>(2);
		Thread[] writers = new Thread[2];
		for (int w = 0; w < writers.length; w++) {
			writers[w] = new Thread(() -> {
				try {
					for (int i = 0; i < 500; i++) {
						buffer.write(Integer.valueOf(i));
					}
				} catch (CircularBufferException e) {
					throw new RuntimeException(e);
				}
			});
			writers[w].start();
		}
		for (int i = 0; i < 1000; i++) {
			buffer.read();
		}
		for (Thread writer : writers) {
			writer.join();
		}
		assertEquals(0, buffer.getAvailable());
	}

	@Test(timeout = 5000)
	public void testInfiniteBufferGrows () throws Exception {
		CircularBuffer<Integer> buffer = new CircularBuffer<>(CircularBuffer.INFINITE_SIZE, false);
		buffer.write(range(0, 150));
		buffer.write(Integer.valueOf(150));
		assertArrayEquals(range(0, 151), buffer.readMany(new Integer[0]));
	}

	/**
	 * Length 10, read cursor 8, write cursor 9: an array write of 5 wraps past the end and must be
	 * stored whole, without waiting, on a non-blocking buffer; one more object does not fit.
	 */
	@Test(timeout = 5000)
	public void testNonBlockingWrappingWrite () throws Exception {
		CircularBuffer<Integer> buffer = new CircularBuffer<>(10, false);
		for (Integer i : range(0, 9)) {
			buffer.write(i);
		}
		for (int i = 0; i < 8; i++) {
			buffer.read();
		}
		buffer.write(range(9, 14));
		try {
			buffer.write(range(14, 18));
			fail("the buffer holds 9 objects");
		} catch (CircularBufferException e) {
			// expected
		}
		assertArrayEquals(range(8, 14), buffer.readMany(new Integer[0]));
	}
}
