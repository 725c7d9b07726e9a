/*
 * Exercises the Quartz helper that turns a job class annotated with JobConfig into a JobDetail and
 * into single-run, repeating and cron triggers. A fresh helper is built before each test around a
 * mocked lock service, which the helper is expected to copy into the job data map it builds.
 * Trigger tests reuse a mocked JobDetail whose only stubbed behavior is its key. They check that
 * each trigger points at that key and is named after the job class. Two tests check argument
 * validation and its exact messages.
 */
package org.jalrenor.rtfs.common.schedule.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Date;
import java.util.Map;

import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.schedule.exception.SchedulingException;
import org.jalrenor.rtfs.common.schedule.job.JobConfig;
import org.jalrenor.rtfs.common.schedule.job.JobTestUtils;
import org.jalrenor.rtfs.common.schedule.job.JobTestUtils.SingletonJob;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Trigger;

class QuartzHelperTest {

    private QuartzHelper quartzHelper;
    private LockService lockServiceMock;

    /**
     * Runs before every test, so no test sees a helper or mock left over from another.
     */
    @BeforeEach
    void setup() {
        lockServiceMock = mock(LockService.class);
        quartzHelper = new QuartzHelper(lockServiceMock);
    }

    @Test
    void testCreateJobDetail() {
        // We test with a random object value, because there should be no restrictions to the type of the job data values
        Object objAttrValue = new Object();
        Map<String, Object> dataMap = JobTestUtils.createSingletonJobDataMap(objAttrValue);
        JobDetail jobDetail = quartzHelper.createJobDetail(SingletonJob.class, dataMap);

        // The description is read from the JobConfig annotation on the job class, not passed in by
        // the caller.
        assertEquals(SingletonJob.class.getAnnotation(JobConfig.class).description(), jobDetail.getDescription());
        // A Quartz key prints as group, dot, name, so this expects group rtfs and a name starting
        // with the simple class name and a hash; the rest of the name is not checked.
        assertTrue(jobDetail.getKey().toString().startsWith("rtfs.SingletonJob#"));
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        assertEquals(lockServiceMock, jobDataMap.get("lockService"));  // Make sure we keep the Lock service attribute in the data map
        // The map from JobTestUtils is expected to carry attr1 as value1 and the given object
        // under objectAttr, and both must reach the Quartz data map.
        assertEquals("value1", jobDataMap.get("attr1"));
        assertEquals(objAttrValue, jobDataMap.get("objectAttr"));
    }

    @Test
    void testCreateSingleRunTrigger() {
        JobDetail jobDetailMock = mockJobDetail();
        // A delay of 0 asks for a single firing right away.
        Trigger trigger = quartzHelper.createSingleRunTrigger(SingletonJob.class, jobDetailMock, 0);

        assertEquals(jobDetailMock.getKey(), trigger.getJobKey());
        assertTrue(trigger.getKey().toString().startsWith("rtfs.SingletonJob#"));
        // With its one firing at or before now, the trigger has no later fire time, so null is
        // expected.
        assertNull(trigger.getFireTimeAfter(new Date()));
    }

    @Test
    void testCreateRepeatingTrigger() {
        JobDetail jobDetailMock = mockJobDetail();
        // An interval of 1000 ms is the smallest the helper accepts, as testIntervalValidation
        // shows.
        Trigger trigger = quartzHelper.createRepeatingTrigger(SingletonJob.class, jobDetailMock, 0, 1000);
        assertEquals(jobDetailMock.getKey(), trigger.getJobKey());
        assertTrue(trigger.getKey().toString().startsWith("rtfs.SingletonJob#"));
        // A null final fire time means the trigger repeats with no end.
        assertNull(trigger.getFinalFireTime());
    }

    @Test
    void testCreateCronTrigger() {
        JobDetail jobDetailMock = mockJobDetail();
        // Quartz cron fields start with seconds, so this fires every fifth second; the ? leaves
        // day-of-month unspecified.
        String cron = "*/5 * * ? * *";
        Trigger trigger = quartzHelper.createCronTrigger(SingletonJob.class, jobDetailMock, cron);
        assertEquals(jobDetailMock.getKey(), trigger.getJobKey());
        assertTrue(trigger.getKey().toString().startsWith("rtfs.SingletonJob#"));
        // The builder type shows that a cron schedule was used rather than a simple interval one.
        assertTrue(trigger.getScheduleBuilder() instanceof CronScheduleBuilder);
        assertNull(trigger.getFinalFireTime());
    }

    @Test
    void testIntervalValidation() {
        JobDetail jobDetailMock = mockJobDetail();
        // 999 is one below the minimum, so together with the 1000 in testCreateRepeatingTrigger
        // this pins the boundary exactly.
        Throwable t = assertThrows(SchedulingException.class, () -> quartzHelper.createRepeatingTrigger(SingletonJob.class, jobDetailMock, 0, 999));
        assertEquals("Minimal allowed run interval value (ms) is: 1000", t.getMessage());
    }

    @Test
    void testInitialDelayValidation() {
        JobDetail jobDetailMock = mockJobDetail();
        // A delay of -1 must be rejected, with the same message, by both trigger kinds that take a
        // delay.
        assertThrowsInitialDelayValidationException(() -> quartzHelper.createRepeatingTrigger(SingletonJob.class, jobDetailMock, -1, 1000));
        assertThrowsInitialDelayValidationException(() -> quartzHelper.createSingleRunTrigger(SingletonJob.class, jobDetailMock, -1));
    }

    private void assertThrowsInitialDelayValidationException(Executable executable) {
        Throwable t = assertThrows(SchedulingException.class, executable);
        assertEquals("Initial delay interval value should not be negative", t.getMessage());
    }

    /**
     * Only getKey is stubbed; every other method on this mock returns Mockito defaults, so the
     * trigger checks rely only on the key.
     */
    private JobDetail mockJobDetail() {
        JobDetail jobDetailMock = mock(JobDetail.class);
        when(jobDetailMock.getKey()).thenReturn(JobKey.jobKey("someName", "someGroup"));
        return jobDetailMock;
    }
}
