package org.jalrenor.rtfs.common.schedule.job;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime by JobCommand and JobServiceImpl. Both lock flags default to true, so a job is
 * cluster-singleton unless it opts out.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface JobConfig {
    JobName jobName();

    String description() default "";

    boolean singleton() default true;

    /**
     * When true, JobServiceImpl accepts the job only through scheduleCron.
     */
    boolean clusterSingleton() default true;

    /**
     * A list of job data map keys to use as an identifier of a specific job instance.
     *
     * The job name and the key attributes with their values form the lock key of the job,
     * for example {@code REPOSITORY_CLEANUP-repoKey=repo-key1}. Runs with the same lock key
     * are not executed concurrently.
     *
     * Scheduling fails when any of these keys is missing from the job data map.
     *
     * @return Array of key attributes to use
     */
    String[] keyAttributes() default {};
}
