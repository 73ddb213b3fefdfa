/*
 * Tests how the Scheduler handles cancel and shutdown, using events that add their names to a
 * thread-safe list when they run, so the test can check after shutdown which events ran.
 */
package ch.daldano.common.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class SchedulerTest {

	/**
	 * Builds an event due delay milliseconds from now; running it appends name to ran, the list
	 * the test reads once shutdown has returned.
	 */
	private static Scheduler.Event event (long delay, String name, List<String> ran) {
		return new Scheduler.Event(System.currentTimeMillis() + delay) {
			public void run () {
				ran.add(name);
			}
		};
	}

	/**
	 * The scheduler keeps its events on shutdown, so shutdown waits for the kept one; the
	 * cancelled one never runs.
	 */
	@Test(timeout = 5000)
	public void testRunAndCancel () {
		List<String> ran = new CopyOnWriteArrayList<>();
		Scheduler scheduler = new Scheduler(1, false);
		Scheduler.Event kept = event(20, "kept", ran);
		Scheduler.Event cancelled = event(40, "cancelled", ran);
		scheduler.schedule(kept);
		scheduler.schedule(cancelled);
		// The cancel comes straight after scheduling, long before the 40 ms delay ends, so the
		// event is still pending and cancel returns true.
		assertTrue(scheduler.cancel(cancelled));
		scheduler.shutdown();
		assertEquals(List.of("kept"), ran);
		// By now kept has already run, so cancel finds nothing pending to remove and returns
		// false.
		assertFalse(scheduler.cancel(kept));
	}
}
