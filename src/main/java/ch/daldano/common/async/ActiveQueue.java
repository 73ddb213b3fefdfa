package ch.daldano.common.async;

import ch.daldano.common.exceptions.CommonRTException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * The active queue manage a serialized execution of tasks asynchronously.
 */
public class ActiveQueue<T> {

	private static final Logger logger = Logger.getLogger(ActiveQueue.class);

	private boolean stopping = false;

	private final Queue<T> objectPool = new ConcurrentLinkedQueue<T>();

	private final Object queueLock = new Object ();

	private final ObjectHandler<T> handler;
	private final Runnable initializer;
	private final Runnable finalizer;

	private final ExceptionHolder exceptionHolder = new ExceptionHolder();

	private boolean finished = false;
	private final Object finishLock = new Object ();
	
	private static class ExceptionHolder {
		Exception exception = null;
	}

	/**
	 * The ActiveQueue constructor
	 * @param handler: the object handler to be used to process the objects added to the
	 * queue.
	 */
	public ActiveQueue (ObjectHandler<T> handler) {
		this.handler = handler;
		this.initializer = null;
		this.finalizer = null;
		new HandlerThread ().start ();
	}

	/**
	 * The ActiveQueue constructor
	 * @param handler: the object handler to be used to process the objects added to the
	 * queue.
	 * @param initializer: A task to be run first within the active queue thread so as to
	 * initialize some things.
	 * @param finalizer: A task to be run just before the thread ends.
	 */
	public ActiveQueue (ObjectHandler<T> handler, Runnable initializer, Runnable finalizer) {
		this.handler = handler;
		this.initializer = initializer;
		this.finalizer = finalizer;
		new HandlerThread ().start ();
	}

	/**
	 * Method to know how many objects are still awaiting handling in the queue
	 * @return the size of the queue.
	 */
	public int size () {
		return objectPool.size ();
	}

	public interface ObjectHandler<T> {

		/**
		 * Method to be implemented :
		 * It will be called successively for each new object added to the queue
		 */
		public void handleObject (T object) throws Exception ;
	}

	/**
	 * Single worker thread. Objects are handled one at a time, in the order add() offered them.
	 */
	private class HandlerThread extends Thread {

		public HandlerThread () {
			super ();
			// Non-daemon, so the JVM stays alive until stop() lets run() return.
			this.setDaemon (false);
		}

		@Override
		public void run() {
			try {
				try {
					if (initializer != null) {
						initializer.run ();
					}

					while (true) {
						// Exits only once stop() was called and the queue is empty, so objects
						// added before stop() are still handled.
						if (stopping && objectPool.size () <= 0) {
							return;
						}

						try {
							while (objectPool.size() > 0) {
								T object = objectPool.poll ();
								handler.handleObject (object);
							}

							synchronized (queueLock) {
								// Size is re-checked under queueLock. add() notifies under the
								// same lock, so an object offered after this check still wakes the
								// wait.
								if (objectPool.size () <= 0 && !stopping) {
									queueLock.wait ();
								}
							}
						} catch (Throwable t) {
							// A failing handler is only logged; the loop goes on with the next
							// object.
							logger.error (t, t);
						}
					}
				} catch (Exception e) {
					logger.error (e, e);
					// Only an initializer failure lands here. After that, every add() rethrows it
					// wrapped.
					exceptionHolder.exception = e;
				}
			} finally {
				try {
					if (finalizer != null) {
						finalizer.run ();
					}
				} catch (Exception e) {
					logger.error (e, e);
				}
				// Set after the finalizer, so stop() returns only once the finalizer has run.
				synchronized (finishLock) {
					finished = true;
					finishLock.notify ();
				}
			}
		}
	}

	public void add (T object) {
		if (exceptionHolder.exception != null) {
			throw new CommonRTException (exceptionHolder.exception);
		}
		// Checked and offered under queueLock, which stop() takes to set stopping, so an object
		// is either refused or offered before the worker can see the stop.
		synchronized (queueLock) {
			if (stopping) {
				throw new CommonRTException ("ActiveQueue is stopping !");
			}

			objectPool.offer (object);

			queueLock.notify ();
		}
	}

	/**
	 * Normal call to stop the thread properly with all objects added so far being processed
	 * prior to the stop.
	 */
	public void stop () {
		synchronized (queueLock) {
			// A second stop() returns at once, without waiting for the thread.
			if (stopping) {
				return;
			}
			stopping = true;
			queueLock.notify ();
		}
		synchronized (finishLock) {
			// Checked under finishLock, so a thread that already ended is not waited on.
			if (!finished) {
				try {
					finishLock.wait ();
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		}
	}
}
