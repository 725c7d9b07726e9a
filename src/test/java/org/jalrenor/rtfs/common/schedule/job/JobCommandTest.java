/*
 * Checks how JobCommand.execute guards a job's doExecute according to the kind of test job from
 * JobTestUtils. For a cluster-singleton job, execute reads the lock service from the merged job
 * data map and gets a lock from its conflicts guard, keyed by the job's data attributes. It tries
 * that lock without waiting and runs doExecute, then unlock, only when the lock is obtained.
 * Singleton jobs go through acquireLock but need no lock service, and non-singleton jobs skip
 * locking. An interruption while locking and exceptions thrown by doExecute are absorbed by
 * execute.
 */
package org.jalrenor.rtfs.common.schedule.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.schedule.exception.JobConfigurationException;
import org.jalrenor.rtfs.common.schedule.exception.SchedulingException;
import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

class JobCommandTest {

    /**
     * This attribute's value is a plain Object, so the expected lock key embeds that object's
     * toString form.
     */
    private static final String OBJECT_ATTR_KEY = "objectAttr";

    @Test
    void testExecuteClusterSingleton() throws InterruptedException, ArtifactoryFederationException {
        ConflictGuard lock = mockLock(true);
        ConflictsGuard<String> conflictsGuard = mockConflictsGuard(lock);
        Object objectAttrValue = new Object();
        JobExecutionContext context = mockClusterSingletonContext(conflictsGuard, objectAttrValue);
        JobCommand job = spy(new JobTestUtils.ClusterSingletonJob());

        job.execute(context);

        // The expected key is TEST_JOB, a dash, then each attribute as name=value, joined with
        // plus signs, with attr1 before objectAttr.
        verify(conflictsGuard).getLock(String.format("TEST_JOB-attr1=value1+%s=%s", OBJECT_ATTR_KEY, objectAttrValue));
        // A zero timeout means the lock is only tried, never waited for.
        verify(lock).tryToLock(0L, TimeUnit.SECONDS);
        verify(job).doExecute(context);
        verify(lock).unlock();
    }

    @Test
    void testLockAlreadyTaken() throws InterruptedException, ArtifactoryFederationException {
        ConflictGuard lock = mockLock(false);
        ConflictsGuard<String> conflictsGuard = mockConflictsGuard(lock);
        JobExecutionContext context = mockClusterSingletonContext(conflictsGuard, new Object());
        JobCommand job = spy(new JobTestUtils.ClusterSingletonJob());

        job.execute(context);

        verify(lock).tryToLock(0L, TimeUnit.SECONDS);
        // When tryToLock returns false, the job body is skipped, and unlock is never called
        // because nothing is held.
        verify(job, times(0)).doExecute(context);
        verify(lock, times(0)).unlock();
    }

    @Test
    void testClusterSingletonMissingLockService() {
        JobExecutionContext context = mockSingletonContext(new Object());
        JobCommand job = spy(new JobTestUtils.ClusterSingletonJob());

        // A cluster-singleton job whose data map has no lockService entry fails with a
        // SchedulingException instead of running unguarded.
        Throwable t = assertThrows(SchedulingException.class, () -> job.execute(context));
        assertEquals("Lock service is required to schedule a job of this type", t.getMessage());
    }

    @Test
    void testExecuteSingleton() throws ArtifactoryFederationException {
        Object objectAttrValue = new Object();
        JobExecutionContext context = mockSingletonContext(objectAttrValue);
        JobCommand job = spy(new JobTestUtils.SingletonJob());

        job.execute(context);

        // The singleton context carries no lock service, yet doExecute still runs.
        verify(job).doExecute(context);
    }

    @Test
    void testExecuteNonSingleton() throws InterruptedException, ArtifactoryFederationException {
        JobExecutionContext context = mock(JobExecutionContext.class);
        JobCommand job = spy(new JobTestUtils.NonSingletonJob());

        job.execute(context);

        verify(job).doExecute(context);
        // This verification has to come before the direct call below, because that call would
        // itself count as an acquireLock invocation.
        verify(job, times(0)).acquireLock(context);
        // For a non-singleton job, acquireLock returns null rather than a lock.
        assertNull(job.acquireLock(context));
    }

    @Test
    void testMissingJobConfig() {
        Throwable t = assertThrows(JobConfigurationException.class, JobTestUtils.NoConfigJob::new);
        // The constructor itself rejects a job class that lacks the job config annotation, and
        // names the class by its simple name.
        assertEquals("Missing required job config annotation for class: NoConfigJob", t.getMessage());
    }

    @Test
    void testInterruptedOnLocking() throws InterruptedException, ArtifactoryFederationException {
        Object objectAttrValue = new Object();
        JobExecutionContext context = mockSingletonContext(objectAttrValue);
        JobCommand job = spy(new JobTestUtils.SingletonJob());

        // acquireLock is made to throw InterruptedException. execute must not propagate it and
        // must skip doExecute, which also shows that singleton jobs pass through acquireLock.
        doThrow(new InterruptedException("TEST")).when(job).acquireLock(context);
        job.execute(context);

        verify(job, times(0)).doExecute(context);
    }

    @Test
    void testRuntimeExceptionHandled() throws InterruptedException, ArtifactoryFederationException {
        ConflictGuard lock = mockLock(true);
        ConflictsGuard<String> conflictsGuard = mockConflictsGuard(lock);
        Object objectAttrValue = new Object();
        JobExecutionContext context = mockClusterSingletonContext(conflictsGuard, objectAttrValue);
        JobCommand job = spy(new JobTestUtils.ClusterSingletonJob());
        // doExecute throws an unchecked exception, yet execute returns normally and the lock is
        // still released.
        doThrow(new RuntimeException("TEST")).when(job).doExecute(context);

        job.execute(context);

        verify(conflictsGuard).getLock(String.format("TEST_JOB-attr1=value1+%s=%s", OBJECT_ATTR_KEY, objectAttrValue));
        verify(lock).tryToLock(0L, TimeUnit.SECONDS);
        verify(job).doExecute(context);
        verify(lock).unlock();
    }

    @Test
    void testArtifactoryExceptionHandled() throws InterruptedException, ArtifactoryFederationException {
        ConflictGuard lock = mockLock(true);
        ConflictsGuard<String> conflictsGuard = mockConflictsGuard(lock);
        Object objectAttrValue = new Object();
        JobExecutionContext context = mockClusterSingletonContext(conflictsGuard, objectAttrValue);
        JobCommand job = spy(new JobTestUtils.ClusterSingletonJob());
        // The same as above, with the checked ArtifactoryFederationException: it is absorbed, and
        // unlock still runs.
        doThrow(new ArtifactoryFederationException("internal", "public")).when(job).doExecute(context);

        job.execute(context);

        verify(conflictsGuard).getLock(String.format("TEST_JOB-attr1=value1+%s=%s", OBJECT_ATTR_KEY, objectAttrValue));
        verify(lock).tryToLock(0L, TimeUnit.SECONDS);
        verify(job).doExecute(context);
        verify(lock).unlock();
    }

    /**
     * Only a zero timeout in seconds is stubbed. Other arguments get Mockito's default of false,
     * so a change to the timeout used by execute would show up as a skipped job.
     */
    private ConflictGuard mockLock(boolean acquired) throws InterruptedException {
        ConflictGuard lock = mock(ConflictGuard.class);
        when(lock.tryToLock(0L, TimeUnit.SECONDS)).thenReturn(acquired);
        return lock;
    }

    private ConflictsGuard<String> mockConflictsGuard(ConflictGuard lock) {
        // The generic interface is mocked through its raw class, which gives an unchecked
        // conversion. Any lock name yields the same lock.
        ConflictsGuard<String> conflictsGuard = mock(ConflictsGuard.class);
        when(conflictsGuard.getLock(anyString())).thenReturn(lock);
        return conflictsGuard;
    }

    /**
     * Builds a context whose merged job data map holds the lock service under lockService, plus
     * attr1 and objectAttr. The lock service returns the given guard for any name.
     */
    private JobExecutionContext mockClusterSingletonContext(ConflictsGuard<String> conflictsGuard, Object objectAttrValue) {
        LockService lockService = mock(LockService.class);
        when(lockService.getConflictsGuard(anyString())).thenReturn(conflictsGuard);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("lockService", lockService);
        dataMap.put("attr1", "value1");
        dataMap.put(OBJECT_ATTR_KEY, objectAttrValue);
        JobExecutionContext context = mock(JobExecutionContext.class);
        when(context.getMergedJobDataMap()).thenReturn(new JobDataMap(dataMap));
        return context;
    }

    /**
     * Holds the same attributes as the cluster-singleton context but no lock service. It serves
     * the singleton tests and the missing-lock-service case.
     */
    private JobExecutionContext mockSingletonContext(Object objectAttrValue) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("attr1", "value1");
        dataMap.put("objectAttr", objectAttrValue);
        JobExecutionContext context = mock(JobExecutionContext.class);
        when(context.getMergedJobDataMap()).thenReturn(new JobDataMap(dataMap));
        return context;
    }
}
