package com.calvodex.jobscheduler;

/**
 * The work of one kind of job.
 */
public interface JobExecutor {

    void execute(JobInput jobInput, JobInputObjectStore objectStore) throws Exception;
}
