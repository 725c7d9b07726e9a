/*
 * Runs the events shift from the events storage initiator service while holding the lock named by
 * SHIFT_EVENTS. Lombok builds the constructor from the two final fields, so instances must come
 * from something that can supply them, such as the application-context job factory.
 */
package org.jalrenor.rtfs.common.schedule.jobs.shiftevents;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.concurrent.LockableMethods;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsStorageInitiatorService;
import org.jalrenor.rtfs.common.schedule.job.JobCommand;
import org.jalrenor.rtfs.common.schedule.job.JobConfig;
import org.jalrenor.rtfs.common.schedule.job.JobName;
import org.quartz.JobExecutionContext;

/**
 * {@link JobCommand} to run shift events job.
 */
@Slf4j
@JobConfig(
        jobName = JobName.SHIFT_EVENTS,
        description = "shiftevents job"
)
@RequiredArgsConstructor
public class ShiftEventsJob extends JobCommand {

    private final EventsStorageInitiatorService storageInitiatorService;
    private final LockService lockService;

    @Override
    protected void doExecute(JobExecutionContext jobExecutionContext) throws ArtifactoryFederationException {
        // Category and key both come from SHIFT_EVENTS, so every run of this job asks for the same
        // lock.
        lockService.runWithLock(
                LockableMethods.SHIFT_EVENTS.getCategory(),
                LockableMethods.SHIFT_EVENTS.getKey(),
                () -> storageInitiatorService.shiftEvents()
        );
    }

}
