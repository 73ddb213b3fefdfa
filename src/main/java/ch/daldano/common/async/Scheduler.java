package ch.daldano.common.async;

import ch.daldano.common.exceptions.CommonRTException;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * A Java Scheduler implementation.
 *
 * Allows to run n threads and run events within a precise time according to first
 * come first served. 
 */
public class Scheduler {

	private static final Logger logger = Logger.getLogger(Scheduler.class);

	/**
	 * Volatile so the double-checked init() sees a fully built array.
	 */
	private volatile Thread [] threadPool;

	private Object monitor = new Object ();

	private final SortedSet<Event> events = new TreeSet<> ();

	private boolean stop = false;

	private static final AtomicInteger eventCounter = new AtomicInteger (0);

	private final int threadNumber;

	private final boolean dropEventsUponCancel;

	/**
	 * Create a scheduler with one thread and dropping the events upon shutdown.
	 */
	public Scheduler () {
		this (1, true);
	}

	/**
	 * Creates a scheduler with a given number of threads
	 * @param nbThreads
	 * @param dropEventsUponCancel
	 */
	public Scheduler (int nbThreads, boolean dropEventsUponCancel) {
		this.threadNumber = nbThreads;
		this.dropEventsUponCancel = dropEventsUponCancel;
	}

	/**
	 * Workers start lazily on the first schedule(). A scheduler that is never used starts no
	 * threads, and shutdown() then has nothing to join.
	 */
	private void init () {
		if (threadPool == null) {
			synchronized (this) {
				if (threadPool == null) {
					Thread [] localThreadPool = new Thread [threadNumber];
					for (int i = 0; i < threadNumber; i++) {
						localThreadPool [i] = new Worker ("Scheduler-" + i);
						localThreadPool[i].start ();
					}
					// The array is published only after every worker has started.
					threadPool = localThreadPool;
				}
			}
		}
	}

	/**
	 * Cleanly shutdown the scheduler, stop any remaining thread.
	 * By default, events not running yet will be suppressed, unless correct
	 * contructor has been run.
	 * Note that the method is blocking till the scheduler has been cleanly shut down
	 */
	public void shutdown () {
		// Shutdown is allowed once; a second call throws.
		if (stop) {
			throw new CommonRTException ("Trying to shutdown a second time");
		}
		synchronized (monitor) {
			// When events are kept, workers run every queued event, including ones still waiting
			// for their time, before exiting. The joins below wait for that.
			if (dropEventsUponCancel) {
				events.clear ();
			}
			stop = true;
			monitor.notifyAll ();
		}
		if (threadPool != null) {
			for (int i = 0; i <threadNumber; i++) {
				try {
					threadPool [i].join ();
				} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Submit a new event for the scheduler to take care of in queue
	 * The event will run within the given time
	 * @param event the event to be run
	 */
	public void schedule (Event event) {
		synchronized (monitor) {
			if (stop) {
				throw new CommonRTException ("Cannot schedule an event in a stopped scheduler");
			}
			init ();
			// Ordering uses compareTo, and distinct events differ by id. So add() fails only for
			// an event already queued.
			if (!events.add (event)) {
				throw new CommonRTException ("Cannot add an event twice");
			}
			monitor.notify ();
		}
	}

	/**
	 * Cancel an event. Return true if the event was scheduled and has been canceled. False if
	 * the event had already been run.
	 * @param event: The event to be canceled
	 * @return
	 */
	public boolean cancel (Event event) {
		synchronized (monitor) {
			// Returns false once a worker has taken the event from the set, even while it is still
			// running.
			return events.remove (event);
		}
	}

	public abstract static class Event implements Runnable, Comparable<Event> {

		private final int eventId;
		protected final long when;

		public Event (long when) {
			this.when = when;
			// The counter is static and shared by all schedulers. Events with the same time run in
			// creation order: with when=1000, id 5 runs before id 7.
			this.eventId = eventCounter.incrementAndGet ();
		}

		@Override
		public int compareTo (Event o) {
			if (when == o.when) {
				return eventId - o.eventId; // FIXME : even there's a potential overflow there, it solves the value 0 return problem
			}
			return when < o.when ? -1 : 1;
		}

		/**
		 * Negative when the event is overdue.
		 */
		public long getDelay () {
			return when - System.currentTimeMillis ();
		}
	}

	private class Worker extends Thread {

		public Worker (String name) {
			super (name);
		}

		@Override
		public void run() {
			logger.info ("Starting worker");
			while (true) {
				Event nextEvent = null;
				// With an empty set this acts as an unbounded wait that only schedule() or
				// shutdown() ends.
				long delay = Long.MAX_VALUE;
				synchronized (monitor) {
					if (events.isEmpty ()) {
						if (stop) {
							logger.info ("Stopping worker");
							return;
						} else {
							try {
								monitor.wait (delay);
							} catch (InterruptedException e) {}
							continue;
						}
					}
					nextEvent = events.first ();
					delay = nextEvent.getDelay ();
					// Removed under the monitor so no other worker takes it. It is run outside the
					// monitor so schedule() and cancel() are not blocked meanwhile.
					if (delay <= 0) {
						events.remove (nextEvent);
					} else {
						try {
							// schedule() may wake this early. The loop then re-reads the first
							// event, which may now be an earlier one.
							monitor.wait (delay);
						} catch (InterruptedException e) {}
						continue;
					}
				}
				try {
					nextEvent.run ();
				} catch (Throwable e) {
					logger.error ("Error while running an event", e);
				}
			}
		}
	}
}
