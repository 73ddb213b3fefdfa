package ch.daldano.common.pool;

import ch.daldano.common.exceptions.InvalidValueException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * This class is completely thread safe. It can be used in a multithreaded environment
 *
 *
 */
public class ThreadPool {

    private static final Logger logger = Logger.getLogger(ThreadPool.class);

    /** default value for the number of thread to start initially */
    private static final int S_DEFAULT_INIT_THREAD_NUMBER = 10;

    /** default value for the maximum number of threads */
    private static final int S_DEFAULT_MAX_THREAD_NUMBER = 20;

    /** the only key used to handle threads */
    private static final String S_THREAD_KEY = "threadKey";

    // Members

    private int initThreadNumber = S_DEFAULT_INIT_THREAD_NUMBER;
    /**
     * With the defaults, 10 workers are created at once and at most 20 ever exist. Beyond that,
     * jobs wait in jobList.
     */
    private int maxThreadNumber = S_DEFAULT_MAX_THREAD_NUMBER;

    /**
     * Every worker sits under the single S_THREAD_KEY, so the pool acts as one free list.
     */
    private GenericPool<String, WorkerThread> pool = new GenericPool<>();

    /** stores the current thread number */
    private int currentThreadNumber = 0;

    /** list of queued jobs */
    private Queue<Runnable> jobList = new ConcurrentLinkedQueue<>();

    /**
     * This is the simple constructor of the class
     */
    public ThreadPool() {
        init();
    }

    /**
     * This is a more explicit constructor
     *
     * @param initThreadNumber specifies the number of threads to start initially
     * @param maxThreadNumber specifies the maximum number of threads
     */
    public ThreadPool (int initThreadNumber, int maxThreadNumber) {
        this.initThreadNumber = initThreadNumber;
        this.maxThreadNumber = maxThreadNumber;

        init();
    }

    /**
     * This method allows to give a job to execute to the thread pool
     * If there's a free thread the job will be executed, otherwise a new thread is created
     * if the maximum is not reached, else the job is queued
     *
     * @param job the job to execute
     */
    public void addJob(Runnable job) {
        // The same monitor guards currentThreadNumber and is taken by tryGetNewJob and
        // returnToPool, so a worker cannot return or drain the queue halfway through this
        // decision.
        synchronized(this) {
            WorkerThread thread = null;
            try {
                thread = pool.getAndLock(S_THREAD_KEY);
            } catch (NoAvailableObjectInPoolException e) {
                // all threads busy
                logger.debug("addJob", e);
                thread = null;
            } catch (NoObjectInPoolException e) {
                // no worker yet, with an initial number of 0
                logger.debug("addJob", e);
                thread = null;
            }
            if (thread != null) {
                thread.runJob (job);
            } else {
                if (currentThreadNumber < maxThreadNumber) {
                    // The new worker is unlocked, and this monitor is held, so the retry below is
                    // expected to get it.
                    pool.putNewInPool(S_THREAD_KEY, new WorkerThread(this));
                    currentThreadNumber++;

                    // try again
                    try {
                        thread = pool.getAndLock(S_THREAD_KEY);
                    } catch (NoAvailableObjectInPoolException e) {
                        // must never happen ...
                        logger.error("addJob", e);
                        throw new InvalidValueException("This exception should not happen : " + e.toString());
                    } catch (NoObjectInPoolException e) {
                        // must never happen ...
                        logger.error("addJob", e);
                        throw new InvalidValueException("This exception should not happen : " + e.toString());
                    }

                    thread.runJob (job);
                } else {
                    // Queued jobs are only picked up by a worker finishing its current job, through
                    // tryGetNewJob or returnToPool.
                    jobList.add(job);
                }
            }
        }
    }

    /**
     * This methos is called by a worker thread to obtain a new job when it has finished one
     *
     * @return the next job to execute or null if no more jobs
     */
    protected Runnable tryGetNewJob() {
        Runnable retJob = null;
        // The size test outside the lock is a cheap early exit. It is repeated under the lock
        // before polling.
        if (jobList.size() > 0) {
            synchronized (this) {
                if (jobList.size() > 0) {
                    retJob = jobList.poll();
                }
            }
        }
        return retJob;
    }

    /**
     * This method is called by a worker thread to return it self to the pool
     *
     * @param thread is the thread to release
     */
    protected void returnToPool(WorkerThread thread) {

        synchronized(this) {
            // A job queued after the worker found the queue empty runs on it rather than staying
            // in the queue.
            Runnable job = tryGetNewJob();
            if (job != null) {
                thread.runJob(job);
                return;
            }
            try {
                pool.release(thread);
            } catch (NoObjectInPoolException e) {
                // must never happen ...
                logger.error("returnToPool", e);
                throw new InvalidValueException("This exception should not happen : " + e.toString());
            }
        }
    }

    /**
     * This method will simply create the initial number of threads
     */
    private void init() {
        for (int i = 0 ; i < initThreadNumber ; i++) {
            pool.putNewInPool (S_THREAD_KEY, new WorkerThread(this));
            currentThreadNumber++;
        }
    }

    // PRIVATE CLASS

    /**
     * This class represents a thread from the pool
     *
     *
     */
    private class WorkerThread extends Thread {

        /** this boolean allows to know if the thread is working or not */
        private boolean busy;

        /** reference to the owner of the thread object */
        private ThreadPool owner;

        /** the job to execute */
        private Runnable job = null;

        /**
         * This constructor creates the object
         *
         * @param threadPool defines the reference to the object where this thread is attached to
         */
        WorkerThread (ThreadPool threadPool) {
            owner = threadPool;
            owner.hashCode();
        }

        /**
         * Runs the assigned job, then keeps draining the queue until it is empty, and only then
         * marks itself free and unlocks itself in the pool.
         */
        public void run() {
            busy = true;
            while (job != null) {
                job.run();
                job = ThreadPool.this.tryGetNewJob();
            }
            busy = false;

            ThreadPool.this.returnToPool(this);
        }

        /**
         * This method allows to assign a new job to execute to the thread
         */
        public void runJob (Runnable pJob)
        {
            // busy is set only inside run, so a worker whose thread has not yet started still
            // passes this check.
            if (this.busy) {
                throw  new InvalidValueException ("thread is already busy !!!");
            }

            this.job = pJob;
            // A thread can be started only once, so each job round runs on a new thread.
            new Thread(this).start();
        }
    }
}
