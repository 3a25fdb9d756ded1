package com.calvodex.jobscheduler;

import com.adventnet.servicedesk.notification.util.NotificationJobExecutor;

/**
 * The kinds of jobs and the executor that runs each.
 */
public enum JobExecutorEnum {

    /** Sends the notifications that NotifyUtil.triggerNotification queued. */
    NOTIFICATION(new NotificationJobExecutor());

    private final JobExecutor executor;

    JobExecutorEnum(JobExecutor executor) {
        this.executor = executor;
    }

    public JobExecutor getExecutor() {
        return executor;
    }
}
