package ch.daldano.common.async;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ActiveQueueTest {

	/**
	 * Objects are handled in order on the queue's thread, a failing one is skipped, and stop()
	 * returns once all were handled and the finalizer ran.
	 */
	@Test(timeout = 5000)
	public void testHandlesInOrder () {
		List<String> log = new CopyOnWriteArrayList<>();
		ActiveQueue<Integer> queue = new ActiveQueue<>(object -> {
			if (object == 2) {
				throw new Exception("failing object");
			}
			log.add("handled " + object);
		}, () -> log.add("init"), () -> log.add("end"));
		for (int i = 1; i <= 3; i++) {
			queue.add(i);
		}
		queue.stop();
		assertEquals(List.of("init", "handled 1", "handled 3", "end"), log);
	}
}
