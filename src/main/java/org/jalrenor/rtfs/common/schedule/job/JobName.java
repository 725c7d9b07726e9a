package org.jalrenor.rtfs.common.schedule.job;

/**
 * Each name prefixes the job's lock key and selects its Scheduler through SchedulerProvider.
 */
public enum JobName {
    HEARTBEAT,
    MIRROR_HEARTBEAT,
    SHIFT_EVENTS,
    FULL_SYNC,
    FULL_SYNC_DIR_CLEANUP,
    DISTRIBUTOR,
    TEST_JOB
}
