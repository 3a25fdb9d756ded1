/* Stand-in for the task engine's scheduler: runs a task class on a new instance in a thread of
 * its own. */
package com.adventnet.taskengine;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task class once, after delayMillis, with the user object as its context's user
     * object. The schedule, task input and retry arguments of the engine are not used here.
     */
    public Thread executeAsynchronously(String className, long delayMillis, Object schedule, Object taskInput, int retries, Object userObject, String poolName) throws Exception {
        Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(Math.max(0, delayMillis));
                task.executeTask(new TaskContext(userObject, null));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
            }
        }, poolName + "-" + className);
        thread.start();
        return thread;
    }
}
