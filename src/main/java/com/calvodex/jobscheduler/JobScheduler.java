/*
 * Keeps one pool of worker threads for the whole program. getInstance creates the single
 * scheduler, start opens a fixed pool, submit hands jobs to it, and stop closes it. Jobs can only
 * be submitted between start and stop, and after a stop, start may open a fresh pool.
 */
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the program's queued jobs on a pool of worker threads; started and stopped with the
 * program (SDStartupListener).
 */
public class JobScheduler {

    private static final Logger logger = Logger.getLogger(JobScheduler.class.getName());
    private static final int WORKERS = 4;

    private static JobScheduler jobScheduler;
    private ExecutorService workers;

    private JobScheduler() {
    }

    public static synchronized JobScheduler getInstance() {
        if (jobScheduler == null) {
            jobScheduler = new JobScheduler();
        }
        return jobScheduler;
    }

    public static boolean isJobSchedulerRunning() {
        return getInstance().isRunning();
    }

    private synchronized boolean isRunning() {
        return workers != null && !workers.isShutdown();
    }

    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        AtomicInteger count = new AtomicInteger();
        // The counter belongs to each new pool, so after every restart the threads are named
        // JobScheduler-1 to JobScheduler-4 again.
        workers = Executors.newFixedThreadPool(WORKERS, r -> new Thread(r, "JobScheduler-" + count.incrementAndGet()));
        logger.log(Level.INFO, "Job scheduler started with {0} workers", WORKERS);
    }

    /** Stops taking jobs and waits up to a minute for the running ones. */
    public void stop() throws InterruptedException {
        ExecutorService running;
        // Only the swap to null is locked, so during the wait below submit fails at once instead
        // of blocking on this monitor for up to a minute; a second concurrent stop finds null and
        // returns.
        synchronized (this) {
            running = workers;
            workers = null;
        }
        if (running != null) {
            running.shutdown();
            running.awaitTermination(1, TimeUnit.MINUTES);
            logger.log(Level.INFO, "Job scheduler stopped");
        }
    }

    synchronized void submit(Runnable job) {
        if (!isRunning()) {
            throw new IllegalStateException("The job scheduler is not running");
        }
        workers.execute(job);
    }
}
