package org.jalrenor.rtfs.common.schedule.job;

import java.util.Map;

/**
 * Service for scheduling single run, repeating interval or cron based jobs.
 *
 */
public interface JobService {

    /**
     * The user should be aware that when using this method, each time it is called, a single run job of the given
     * class will be added.
     *
     * @param jobClass       The job class to set as a single run job.
     * @param jobDataMap     The custom job data for this job.
     * @param initialDelayMs The delay in MS before the job starts.
     * @return The key of the scheduled job.
     */
    String scheduleSingleRun(Class<? extends JobCommand> jobClass, Map<String, Object> jobDataMap, long initialDelayMs);

    /**
     * The user should be aware that when using this method, each time it is called, a repeating job will be added.
     *
     * @param jobClass       The job class to set as a repeating job.
     * @param jobDataMap     The custom job data for this job.
     * @param initialDelayMs The delay in MS before the job starts.
     * @param intervalMs     The interval between each job run in MS.
     * @return The key of the scheduled job.
     */
    String scheduleRepeating(Class<? extends JobCommand> jobClass, Map<String, Object> jobDataMap, long initialDelayMs, long intervalMs);

    /**
     * The user should be aware that when using this method, each time it is called, a repeating job will be added.
     *
     * @param jobClass   The job class to set as a repeating job.
     * @param jobDataMap The custom job data for this job.
     * @param cron       Cron-expression
     * @return The key of the scheduled job.
     */
    String scheduleCron(Class<? extends JobCommand> jobClass, Map<String, Object> jobDataMap, String cron);
}
