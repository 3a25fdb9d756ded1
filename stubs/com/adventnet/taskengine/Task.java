/* Stand-in for the task engine: a unit of work the Scheduler runs. */
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context);

    void stopTask();
}
