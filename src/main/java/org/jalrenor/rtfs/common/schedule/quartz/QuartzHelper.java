/*
 * Builds Quartz job details and the triggers that fire them, all in the rtfs group. A caller first
 * makes a JobDetail for a JobCommand class, then passes it to a trigger method: one-shot after a
 * delay, repeating forever, or cron-driven. Each detail and trigger is named by the job's simple
 * name, a hash sign and a random UUID, so repeated builds for one class get distinct keys.
 */
package org.jalrenor.rtfs.common.schedule.quartz;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.schedule.exception.SchedulingException;
import org.jalrenor.rtfs.common.schedule.job.JobCommand;
import org.jalrenor.rtfs.common.schedule.job.JobConfig;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Creates {@link JobDetail} and {@link Trigger} for job definitions.
 */
public class QuartzHelper {

    /**
     * Lower bound for repeat intervals, so a repeating trigger that asks for 500 ms is rejected
     * with a SchedulingException.
     */
    static final long MIN_JOB_RUN_INTERVAL_MS = 1000L;

    private static final String RTFS_GROUP = "rtfs";

    private final LockService lockService;

    public QuartzHelper(LockService lockService) {
        this.lockService = lockService;
    }

    public JobDetail createJobDetail(Class<? extends JobCommand> job, Map<String, Object> dataMap) {
        JobDataMap jobDataMap = new JobDataMap(dataMap);
        // Put after copying the caller's map, so it replaces any caller entry under this key.
        jobDataMap.put("lockService", lockService);
        // The job class must carry @JobConfig, because without it getAnnotation returns null and
        // reading the description throws.
        return JobBuilder.newJob(job)
                .withIdentity(generateUniqueId(job.getSimpleName()), RTFS_GROUP)
                .usingJobData(jobDataMap)
                .withDescription(job.getAnnotation(JobConfig.class).description())
                .build();
    }

    /**
     * The default simple schedule has no repeats, so this fires once. An initialDelayMs of 0 means
     * fire as soon as it is scheduled.
     */
    public Trigger createSingleRunTrigger(Class<? extends JobCommand> job, JobDetail jobDetail, long initialDelayMs) {
        validateInitialDelayValue(initialDelayMs);
        return TriggerBuilder.newTrigger()
                .forJob(jobDetail)
                .withIdentity(generateUniqueId(job.getSimpleName()), RTFS_GROUP)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule())
                //start after the initial delay
                .startAt(new Date(System.currentTimeMillis() + initialDelayMs))
                .build();
    }

    public Trigger createRepeatingTrigger(Class<? extends JobCommand> job, JobDetail jobDetail, long initialDelayMs, long repeatIntervalMs) {
        validateIntervals(initialDelayMs, repeatIntervalMs);
        SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule();
        // The interval is the gap between fire times: 60000 fires once a minute, with no end.
        scheduleBuilder.repeatForever().withIntervalInMilliseconds(repeatIntervalMs);

        // The start is measured from this call, so a delay of 5000 first fires about five seconds
        // later.
        return TriggerBuilder.newTrigger()
                .forJob(jobDetail)
                .withIdentity(generateUniqueId(job.getSimpleName()), RTFS_GROUP)
                .withSchedule(scheduleBuilder)
                //start after the initial delay
                .startAt(new Date(System.currentTimeMillis() + initialDelayMs))
                .build();
    }

    /**
     * The cron text is not checked here: an invalid expression makes CronScheduleBuilder throw a
     * runtime exception. With no startAt, the trigger is eligible at once.
     */
    public Trigger createCronTrigger(Class<? extends JobCommand> job, JobDetail jobDetail, String cron) {
        return TriggerBuilder.newTrigger()
                .forJob(jobDetail)
                .withIdentity(generateUniqueId(job.getSimpleName()), RTFS_GROUP)
                .withSchedule(CronScheduleBuilder.cronSchedule(cron))
                .build();
    }

    private String generateUniqueId(String jobName) {
        return jobName + "#" + UUID.randomUUID();
    }

    private void validateInitialDelayValue(long delayInterval) {
        if (delayInterval < 0) {
            throw new SchedulingException("Initial delay interval value should not be negative");
        }
    }

    private void validateIntervals(long delayInterval, long repeatInterval) {
        validateInitialDelayValue(delayInterval);
        if (repeatInterval < MIN_JOB_RUN_INTERVAL_MS) {
            throw new SchedulingException("Minimal allowed run interval value (ms) is: " +
                    MIN_JOB_RUN_INTERVAL_MS);
        }
    }

}
