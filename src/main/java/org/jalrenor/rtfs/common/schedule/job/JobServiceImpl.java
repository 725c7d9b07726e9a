/*
 * Schedules jobs by checking the job class's JobConfig against the given data map, building a
 * Quartz JobDetail and trigger through QuartzHelper, and handing both to the scheduler that
 * SchedulerProvider returns for the job's name. Single-run and repeating scheduling reject
 * cluster-singleton jobs, so only cron scheduling accepts them. Each call adds a new job and
 * returns its key as a string, and scheduler errors are rethrown as SchedulingException.
 */
package org.jalrenor.rtfs.common.schedule.job;

import jakarta.validation.constraints.NotNull;

import java.util.Arrays;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.schedule.exception.SchedulingException;
import org.jalrenor.rtfs.common.schedule.quartz.QuartzHelper;
import org.jalrenor.rtfs.common.schedule.quartz.SchedulerProvider;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

@Slf4j
public class JobServiceImpl implements JobService {

    private final SchedulerProvider schedulerProvider;
    private final QuartzHelper quartzHelper;

    public JobServiceImpl(SchedulerProvider schedulerProvider, QuartzHelper quartzHelper) {
        this.schedulerProvider = schedulerProvider;
        this.quartzHelper = quartzHelper;
    }

    @Override
    public String scheduleSingleRun(Class<? extends JobCommand> jobClass, Map<String, Object> dataMap, long initialDelayMs) {
        // Validation runs before the job detail is created, so nothing is built for a rejected
        // job.
        validateNonClusterSingleton(jobClass);
        validateKeyAttributesPresent(jobClass, dataMap);
        JobDetail jobDetail = quartzHelper.createJobDetail(jobClass, dataMap);
        Trigger trigger = quartzHelper.createSingleRunTrigger(jobClass, jobDetail, initialDelayMs);
        schedule(jobClass, jobDetail, trigger);
        return jobDetail.getKey().toString();
    }

    @Override
    public String scheduleRepeating(@NotNull Class<? extends JobCommand> jobClass, @NotNull Map<String, Object> dataMap, long initialDelayMs, long intervalMs) {
        validateNonClusterSingleton(jobClass);
        validateKeyAttributesPresent(jobClass, dataMap);
        JobDetail jobDetail = quartzHelper.createJobDetail(jobClass, dataMap);
        Trigger trigger = quartzHelper.createRepeatingTrigger(jobClass, jobDetail, initialDelayMs, intervalMs);
        schedule(jobClass, jobDetail, trigger);
        return jobDetail.getKey().toString();
    }

    @Override
    public String scheduleCron(Class<? extends JobCommand> jobClass, Map<String, Object> dataMap, String cron) {
        validateKeyAttributesPresent(jobClass, dataMap);
        JobDetail jobDetail = quartzHelper.createJobDetail(jobClass, dataMap);
        Trigger trigger = quartzHelper.createCronTrigger(jobClass, jobDetail, cron);
        schedule(jobClass, jobDetail, trigger);
        return jobDetail.getKey().toString();
    }

    private void schedule(Class<? extends JobCommand> jobClass, JobDetail jobDetail, Trigger trigger) {
        JobName jobName = jobClass.getAnnotation(JobConfig.class).jobName();
        // The scheduler is chosen per job name, so jobs with different names may go to different
        // schedulers.
        Scheduler scheduler = schedulerProvider.getScheduler(jobName);
        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            // The Quartz exception is kept as the cause, so its stack trace is not lost.
            throw new SchedulingException("Failed to schedule \"" + jobName
                    + "\" job: " + e.getMessage(), e);
        }
        log.debug("Job " + jobName + " was scheduled successfully");
    }

    private void validateKeyAttributesPresent(Class<? extends JobCommand> jobClass, Map<String, Object> dataMap) {
        JobConfig jobConfig = jobClass.getAnnotation(JobConfig.class);
        // Map.get treats a key mapped to null the same as an absent key. For example,
        // keyAttributes {"repoKey"} with an empty map throws, and the default empty keyAttributes
        // always passes.
        boolean missingAttrFound = Arrays.stream(jobConfig.keyAttributes())
                .anyMatch(attr -> dataMap.get(attr) == null);
        if (missingAttrFound) {
            throw new SchedulingException(
                    "Cannot schedule job " + jobConfig.jobName() + ". Missing required key attributes");
        }
    }

    /**
     * clusterSingleton defaults to true, so a job must set clusterSingleton to false, as
     * HeartbeatJob does, before it can be scheduled by interval or single run.
     */
    private void validateNonClusterSingleton(Class<? extends JobCommand> jobClass) {
        JobConfig jobConfig = jobClass.getAnnotation(JobConfig.class);
        if (jobConfig.clusterSingleton()) {
            throw new SchedulingException("Cron-based scheduling has to be used for cluster-singleton job: " +
                    jobConfig.jobName());
        }
    }
}
