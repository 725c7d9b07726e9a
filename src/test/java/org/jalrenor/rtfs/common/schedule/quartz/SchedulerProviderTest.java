/*
 * Checks that the scheduler provider routes job names to the three schedulers it was built with:
 * heartbeat to the first, the test job to the general job scheduler, and shift events to the
 * third. Using three distinct mocks makes any mix-up fail the equality checks.
 */
package org.jalrenor.rtfs.common.schedule.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import org.jalrenor.rtfs.common.schedule.job.JobName;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

class SchedulerProviderTest {
    @Test
    void testGetScheduler() {
        Scheduler heartbeatSchedulerMock = mock(Scheduler.class);
        Scheduler jobSchedulerMock = mock(Scheduler.class);
        Scheduler shiftEventsSchedulerMock = mock(Scheduler.class);
        SchedulerProvider provider = new SchedulerProvider(heartbeatSchedulerMock, jobSchedulerMock, shiftEventsSchedulerMock);
        assertEquals(heartbeatSchedulerMock, provider.getScheduler(JobName.HEARTBEAT));
        assertEquals(jobSchedulerMock, provider.getScheduler(JobName.TEST_JOB));
        assertEquals(shiftEventsSchedulerMock, provider.getScheduler(JobName.SHIFT_EVENTS));
    }
}
