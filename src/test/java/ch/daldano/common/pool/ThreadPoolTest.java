package ch.daldano.common.pool;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ThreadPoolTest {

	/**
	 * Two workers, five jobs per round: three jobs queue, and the second round reuses the workers
	 * of the first. The jobs wait for a gate, so all are given before any ends.
	 */
	@Test(timeout = 5000)
	public void testThreadPool () throws Exception {
		ThreadPool pool = new ThreadPool(2, 2);
		for (int round = 0; round < 2; round++) {
			CountDownLatch gate = new CountDownLatch(1);
			CountDownLatch done = new CountDownLatch(5);
			Set<Thread> threads = ConcurrentHashMap.newKeySet();
			for (int i = 0; i < 5; i++) {
				pool.addJob(() -> {
					try {
						gate.await();
					} catch (InterruptedException e) {
						return;
					}
					threads.add(Thread.currentThread());
					done.countDown();
				});
			}
			gate.countDown();
			done.await();
			assertEquals(2, threads.size());
			// a thread that ran jobs ends only after its worker is back in the pool
			for (Thread thread : threads) {
				thread.join();
			}
		}
	}

	/**
	 * One worker, started by the first job, rounds of three jobs added back to back: a job added
	 * while the worker finds the queue empty must not be left in the queue.
	 */
	@Test(timeout = 10000)
	public void testNoJobLeftInQueue () throws Exception {
		ThreadPool pool = new ThreadPool(0, 1);
		for (int round = 0; round < 200; round++) {
			CountDownLatch done = new CountDownLatch(3);
			for (int i = 0; i < 3; i++) {
				pool.addJob(done::countDown);
			}
			done.await();
		}
	}
}
