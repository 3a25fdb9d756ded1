package com.calvodex.jobscheduler;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues jobs on the running JobScheduler. A job runs for the help desk and user that queued it.
 */
public class JobQueue {

    private static final Logger logger = Logger.getLogger(JobQueue.class.getName());

    private JobQueue() {
    }

    /** Runs the executor once on the input, as soon as a worker is free. */
    public static void addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executor) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        Long userId = MDHThreadLocal.getUserId();
        JobScheduler.getInstance().submit(() -> {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            MDHThreadLocal.setUserId(userId);
            try {
                executor.getExecutor().execute(jobInput, objectStore);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Job " + executor + " failed for " + jobInput.getInputJSON(), e);
            } finally {
                MDHThreadLocal.remove();
            }
        });
    }
}
