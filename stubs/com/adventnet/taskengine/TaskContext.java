/* Stand-in for the task engine: what one run of a Task is given. */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {

    private final Object userObject;
    private final DataObject taskInputDO;

    public TaskContext(Object userObject, DataObject taskInputDO) {
        this.userObject = userObject;
        this.taskInputDO = taskInputDO;
    }

    /** The object handed to executeAsynchronously, or null for a stored schedule. */
    public Object getUserObject() {
        return userObject;
    }

    /** The stored input rows of a scheduled run (Task_Input), or null. */
    public DataObject getTaskInputDO() {
        return taskInputDO;
    }
}
