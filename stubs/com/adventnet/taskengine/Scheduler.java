/* Stand-in for the task engine's scheduler: runs a task class on a new instance in a thread of
 * its own, at once (executeAsynchronously) or when a stored schedule's time comes (start). */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();
    /** How often the stored schedules are looked at, in seconds. */
    private static final int POLL_SECONDS = 5;

    private ScheduledExecutorService poller;
    private ExecutorService runner;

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

    /**
     * Starts running the stored schedules: a Schedule row whose NEXT_RUN_TIME (ms) has come runs
     * the class of its Task_Input's template (Task_Template) on a new instance, given its
     * Task_Input row; the schedule then moves on by REPEAT_INTERVAL ms, or ends without one.
     */
    public synchronized void start() {
        if (poller != null) {
            return;
        }
        runner = Executors.newCachedThreadPool();
        poller = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "TaskEngine-Scheduler"));
        poller.scheduleWithFixedDelay(this::runDueSchedules, 0, POLL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (poller != null) {
            poller.shutdownNow();
            runner.shutdownNow();
            poller = null;
        }
    }

    private void runDueSchedules() {
        try {
            long now = System.currentTimeMillis();
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Schedule"));
            sq.addSelectColumn(Column.getColumn("Schedule", "*"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            sq.addSelectColumn(Column.getColumn("Task_Template", "*"));
            sq.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, QueryConstants.INNER_JOIN));
            sq.addJoin(new Join("Task_Input", "Task_Template", new String[]{"TEMPLATE_NAME"}, new String[]{"TEMPLATE_NAME"}, QueryConstants.INNER_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("Schedule", "NEXT_RUN_TIME"), now, QueryConstants.LESS_EQUAL));
            DataObject due = PersistenceImpl.getInstance().get(sq);
            for (Iterator<Row> it = due.getRows("Schedule"); it.hasNext(); ) {
                Row schedule = it.next();
                Row input = due.getRow("Task_Input", schedule);
                String className = due.getRow("Task_Template", input).getString("CLASS_NAME");
                // the schedule moves on before its run, so a run is started once for its time
                Long interval = schedule.getLong("REPEAT_INTERVAL");
                long next = schedule.getLong("NEXT_RUN_TIME");
                while (interval != null && interval > 0 && next <= now) {
                    next += interval;
                }
                schedule.set("NEXT_RUN_TIME", interval != null && interval > 0 ? next : null);
                DataObject update = new WritableDataObject();
                update.updateRow(schedule);
                PersistenceImpl.getInstance().update(update);
                DataObject taskInput = new WritableDataObject();
                taskInput.addRow(input);
                runner.execute(() -> run(className, taskInput));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the stored schedules", e);
        }
    }

    private static void run(String className, DataObject taskInput) {
        try {
            Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(new TaskContext(null, taskInput));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
        }
    }
}
