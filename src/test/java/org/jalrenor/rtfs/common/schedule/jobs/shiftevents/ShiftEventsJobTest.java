/*
 * Checks that running the shift-events job goes through the lock service: the job is built from
 * mocked storage-initiator and lock services, executed once with a mocked Quartz context, and the
 * test passes if runWithLock was called with any three arguments.
 */
package org.jalrenor.rtfs.common.schedule.jobs.shiftevents;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsStorageInitiatorService;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;

class ShiftEventsJobTest {
    @Test
    void doExecute() throws ArtifactoryFederationException {
        LockService lockService = mock(LockService.class);
        EventsStorageInitiatorService eventsStorageInitiatorService = mock(EventsStorageInitiatorService.class);
        ShiftEventsJob shiftEventsJob = new ShiftEventsJob(eventsStorageInitiatorService, lockService);

        shiftEventsJob.doExecute(mock(JobExecutionContext.class));
        // Because the lock service is a mock, runWithLock does nothing here, so the work handed to
        // it is never run.
        verify(lockService).runWithLock(any(), any(), any());
    }
}
