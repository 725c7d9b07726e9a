/*
 * Checks JobServiceImpl's three scheduling methods against mocks of QuartzHelper,
 * SchedulerProvider and the Quartz Scheduler. A successful call is expected to reach
 * Scheduler.scheduleJob and return the job key's string form. A SchedulerException from Quartz
 * must come back wrapped in a SchedulingException, keeping its message and cause.
 * Cluster-singleton jobs are refused for single-run and repeating schedules, and a data map
 * lacking the key attributes is refused by all three methods.
 */
package org.jalrenor.rtfs.common.schedule.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Date;
import java.util.Map;

import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.schedule.exception.SchedulingException;
import org.jalrenor.rtfs.common.schedule.quartz.QuartzHelper;
import org.jalrenor.rtfs.common.schedule.quartz.SchedulerProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Validates the main points of the {@link JobServiceImpl} implementation
 *
 */
class JobServiceImplTest {

    /**
     * The mocked JobKey returns this from toString, so the tests can check that each schedule
     * method returns the scheduled job's key as a string.
     */
    private static final String TEST_JOB_KEY = "testJobKey";

    private JobService jobService;
    /**
     * Kept as a field so that single tests can verify scheduleJob calls or restub it to throw.
     */
    private Scheduler schedulerMock;

    @BeforeEach
    void setup() throws SchedulerException {
        JobKey jobKeyMock = mock(JobKey.class);
        when(jobKeyMock.toString()).thenReturn(TEST_JOB_KEY);
        JobDetail jobDetailMock = mock(JobDetail.class);
        when(jobDetailMock.getKey()).thenReturn(jobKeyMock);
        Trigger triggerMock = mock(Trigger.class);
        QuartzHelper quartzHelperMock = mock(QuartzHelper.class);
        // Every QuartzHelper factory method accepts any arguments and returns the same job detail
        // or trigger. Trigger kind and timing values are therefore not checked by these tests.
        when(quartzHelperMock.createJobDetail(any(), any())).thenReturn(jobDetailMock);
        when(quartzHelperMock.createCronTrigger(any(), any(), any())).thenReturn(triggerMock);
        when(quartzHelperMock.createSingleRunTrigger(any(), any(), anyLong())).thenReturn(triggerMock);
        when(quartzHelperMock.createRepeatingTrigger(any(), any(), anyLong(), anyLong())).thenReturn(triggerMock);
        schedulerMock = mock(Scheduler.class);
        when(schedulerMock.scheduleJob(any(), any())).thenReturn(new Date());
        SchedulerProvider schedulerProviderMock = mock(SchedulerProvider.class);
        // The provider returns the same scheduler for any argument, so each call the service makes
        // through the provider reaches schedulerMock.
        when(schedulerProviderMock.getScheduler(any())).thenReturn(schedulerMock);

        jobService = new JobServiceImpl(schedulerProviderMock, quartzHelperMock);
    }

    @Test
    void testScheduleSingleRun() throws SchedulerException {
        String key = jobService.scheduleSingleRun(JobTestUtils.SingletonJob.class,
                JobTestUtils.createSingletonJobDataMap(new Object()), 0L);

        verify(schedulerMock).scheduleJob(any(), any());
        assertEquals(TEST_JOB_KEY, key);
    }

    @Test
    void testScheduleRepeating() throws SchedulerException {
        String key = jobService.scheduleRepeating(JobTestUtils.SingletonJob.class,
                JobTestUtils.createSingletonJobDataMap(new Object()), 0L, 0L);

        verify(schedulerMock).scheduleJob(any(), any());
        assertEquals(TEST_JOB_KEY, key);
    }

    @Test
    void testScheduleCron() throws SchedulerException {
        String key = jobService.scheduleCron(JobTestUtils.SingletonJob.class,
                JobTestUtils.createSingletonJobDataMap(new Object()), "* * * * *");

        // createCronTrigger is mocked with any(), so whether this cron string is valid is not
        // exercised through the helper.
        verify(schedulerMock).scheduleJob(any(), any());
        assertEquals(TEST_JOB_KEY, key);
    }

    @Test
    void testSchedulerExceptionHandled() throws SchedulerException {
        SchedulerException schedulerException = new SchedulerException("TEST");
        // This later stubbing overrides the one from setup, so in this test scheduleJob throws
        // instead of returning a date.
        when(schedulerMock.scheduleJob(any(), any())).thenThrow(schedulerException);

        // Built outside the lambda so that only the scheduling call runs inside assertThrows.
        Map<String, Object> dataMap = JobTestUtils.createSingletonJobDataMap(new Object());
        Throwable t = assertThrows(SchedulingException.class,
                () -> jobService.scheduleCron(JobTestUtils.SingletonJob.class, dataMap, "* * * * *"));
        assertEquals("Failed to schedule \"TEST_JOB\" job: TEST", t.getMessage());
        // The original SchedulerException is kept as the cause, and its message follows the quoted
        // job name.
        assertEquals(schedulerException, t.getCause());
    }

    @Test
    void testClusterSingletonNotAllowedForSingleRunAndRepeatingScheduling() {
        LockService lockServiceMock = mock(LockService.class);
        // The data map includes a mocked lock service. The single-run and repeating calls must
        // still fail, since a cluster-singleton job may only be scheduled by cron.
        Map<String, Object> dataMap = JobTestUtils.createClusterSingletonJobDataMap(lockServiceMock, new Object());

        testClusterSingletonNotAllowed(() -> jobService.scheduleSingleRun(JobTestUtils.ClusterSingletonJob.class, dataMap, 0L));
        testClusterSingletonNotAllowed(() -> jobService.scheduleRepeating(JobTestUtils.ClusterSingletonJob.class, dataMap, 0L, 0L));
    }

    private void testClusterSingletonNotAllowed(Executable executable) {
        Throwable t = assertThrows(SchedulingException.class, executable);
        assertEquals("Cron-based scheduling has to be used for cluster-singleton job: TEST_JOB", t.getMessage());
    }

    @Test
    void testKeyAttributesValidation() {
        // An empty immutable map holds none of the key attributes, so each of the three methods
        // must reject the job.
        Map<String, Object> dataMap = Map.of();
        testValidatesKeyAttributes(() -> jobService.scheduleSingleRun(JobTestUtils.SingletonJob.class, dataMap, 0L));
        testValidatesKeyAttributes(() -> jobService.scheduleRepeating(JobTestUtils.SingletonJob.class, dataMap, 0L, 0L));
        testValidatesKeyAttributes(() -> jobService.scheduleCron(JobTestUtils.SingletonJob.class, dataMap, "* * * * *"));
    }

    private void testValidatesKeyAttributes(Executable executable) {
        Throwable t = assertThrows(SchedulingException.class, executable);
        assertEquals("Cannot schedule job TEST_JOB. Missing required key attributes", t.getMessage());
    }
}
