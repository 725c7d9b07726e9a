/*
 * Base class for Quartz jobs whose subclasses carry a JobConfig annotation and put their work in
 * doExecute. Each run first decides from the annotation whether it needs a lock, tries it once
 * without waiting, and skips the run if another holder has it. Cluster-singleton jobs lock through
 * the LockService found in the merged job data map, while JVM-only singletons share one static
 * guard. The lock key is the job name plus the configured key attributes. Exceptions from
 * doExecute are logged and not rethrown, and a lock that was taken is released in finally.
 */
package org.jalrenor.rtfs.common.schedule.job;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.common.concurrency.JvmConflictsGuard;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.ConstantValues;
import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.schedule.exception.JobConfigurationException;
import org.jalrenor.rtfs.common.schedule.exception.SchedulingException;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

@Slf4j
public abstract class JobCommand implements Job {
    /**
     * Key under which the LockService must be put in the job data map; getLockService reads it for
     * cluster-singleton jobs.
     */
    public static final String LOCK_SERVICE_KEY = "lockService";
    /**
     * Static, so every JobCommand instance in this JVM shares the same guard, and singleton locks
     * are scoped to one JVM only.
     */
    private static final JvmConflictsGuard<String> jvmLockGuard = new JvmConflictsGuard<>(ConstantValues.JVM_LOCK_LEASE_TIME_MS);
    /**
     * Every cluster-singleton job uses this one category, so jobs are told apart only by their
     * lock key.
     */
    private static final String DB_LOCK_CATEGORY = "cluster-singleton-job";
    private final JobConfig jobConfig;

    protected JobCommand() {
        jobConfig = getClass().getAnnotation(JobConfig.class);
        validateJobConfig();
    }

    protected abstract void doExecute(JobExecutionContext context) throws ArtifactoryFederationException;

    @Override
    public void execute(JobExecutionContext context) {
        lockAndExecute(context);
    }

    private void lockAndExecute(JobExecutionContext context) {
        ConflictGuard lock = null;
        try {
            if (requiresLocking()) {
                lock = acquireLock(context);
                // A null lock here means a run with the same key is in progress, so this run is
                // dropped, not queued.
                if (lock == null) {
                    log.debug("'{}' job execution skipped. Lock is already taken (key = '{}').",
                            jobConfig.jobName(), createLockKey(context.getMergedJobDataMap()));
                    return;
                }
            }

            executeWithExceptionHandling(context);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the InterruptedException from tryToLock cleared, so
            // the scheduler thread still sees it.
            Thread.currentThread().interrupt();
            String errorMessage = "Thread interrupted when executing job: " + jobConfig.jobName();
            log.error(errorMessage);
            log.debug("Details: ", e);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Failures are logged at three levels: the message at error, the stack trace at debug and the
     * job data map at trace.
     */
    private void executeWithExceptionHandling(JobExecutionContext context) {
        try {
            doExecute(context);
        } catch (Exception e) {
            String jobName = jobConfig.jobName().toString();
            String errorMessage = String.format("Exception occurred during %s job execution: %s", jobName, e.getMessage());
            log.error(errorMessage);
            log.debug("Exception details: ", e);
            log.trace("Job data map: {}", context.getMergedJobDataMap().entrySet().stream()
                    .map(item -> String.format("{%s, %s}", item.getKey(), item.getValue()))
                    .collect(Collectors.joining(", ")));
        }
    }

    @Nullable
    @VisibleForTesting
    ConflictGuard acquireLock(JobExecutionContext context)
            throws InterruptedException {

        // clusterSingleton is checked first, so with both flags at their default true the cluster
        // lock is used and the JVM guard is not.
        if (requiresLocking()) {
            String lockKey = createLockKey(context.getMergedJobDataMap());
            if (jobConfig.clusterSingleton()) {
                ConflictsGuard<String> guard = getLockService(context).getConflictsGuard(DB_LOCK_CATEGORY);
                return acquireLockInternal(lockKey, guard);
            } else if (jobConfig.singleton()) {
                return acquireLockInternal(lockKey, jvmLockGuard);
            }
        }
        // Reached only when no locking is required; a failed attempt returns null from
        // acquireLockInternal instead.
        return null;
    }

    @Nullable
    private ConflictGuard acquireLockInternal(String lockKey, ConflictsGuard<String> guard) throws InterruptedException {
        ConflictGuard lock = guard.getLock(lockKey);
        // Using 0 to try only once and immediately return.
        if (lock.tryToLock(0, TimeUnit.SECONDS)) {
            log.trace("Successfully acquired lock: " + lockKey);
            return lock;
        } else {
            return null;
        }
    }

    private boolean requiresLocking() {
        return jobConfig.clusterSingleton() || jobConfig.singleton();
    }

    /**
     * For job FULL_SYNC with keyAttributes {"repoKey"} and repoKey=r1 the key is
     * "FULL_SYNC-repoKey=r1"; two attributes a=1 and b=2 give "FULL_SYNC-a=1+b=2", and with no
     * attributes String.join still adds the separator, giving "FULL_SYNC-".
     */
    private String createLockKey(JobDataMap dataMap) {
        String jobName = jobConfig.jobName().toString();
        return String.join("-", jobName, stringifyKeyAttributes(dataMap));
    }

    /**
     * A missing map value is written as "null" by Objects.toString rather than failing.
     */
    private String stringifyKeyAttributes(JobDataMap dataMap) {
        return Arrays.stream(jobConfig.keyAttributes())
                .map(attr -> String.join("=", attr, Objects.toString(dataMap.get(attr))))
                .collect(Collectors.joining("+"));
    }

    @NotNull
    private LockService getLockService(JobExecutionContext context) {
        Object lockServiceObj = context.getMergedJobDataMap().get(JobCommand.LOCK_SERVICE_KEY);
        // instanceof is also false for null, so a missing entry throws SchedulingException, which
        // lockAndExecute does not catch.
        if (!(lockServiceObj instanceof LockService)) {
            throw new SchedulingException("Lock service is required to schedule a job of this type");
        }
        return (LockService) lockServiceObj;
	}

    private void validateJobConfig() {
        if (jobConfig == null) {
            throw new JobConfigurationException("Missing required job config annotation for class: " + getClass().getSimpleName());
        }
    }
}
