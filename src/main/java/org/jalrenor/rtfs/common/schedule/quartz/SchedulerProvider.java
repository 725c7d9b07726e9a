/*
 * Routes each job name to one of three Quartz schedulers. Both heartbeat kinds share the heartbeat
 * scheduler, shift events has its own, and every other name goes to the general job scheduler.
 */
package org.jalrenor.rtfs.common.schedule.quartz;

import org.jalrenor.rtfs.common.schedule.job.JobName;
import org.quartz.Scheduler;

@SuppressWarnings("WeakerAccess")
public class SchedulerProvider {

    private final Scheduler heartbeatScheduler;
    private final Scheduler jobScheduler;
    private final Scheduler shiftEventsScheduler;

    public SchedulerProvider(Scheduler heartbeatScheduler, Scheduler jobScheduler, Scheduler shiftEventsScheduler) {
        this.heartbeatScheduler = heartbeatScheduler;
        this.jobScheduler = jobScheduler;
        this.shiftEventsScheduler = shiftEventsScheduler;
    }

    public Scheduler getScheduler(JobName jobName) {
        // A null jobName throws a NullPointerException from the switch instead of reaching the
        // default.
        switch (jobName) {
            case HEARTBEAT:
            case MIRROR_HEARTBEAT:
                return heartbeatScheduler;
            case SHIFT_EVENTS:
                return shiftEventsScheduler;
            default:
                return jobScheduler;
        }
    }

}
