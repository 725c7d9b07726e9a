/*
 * Supplies job data maps and four JobCommand subclasses for scheduling tests; the subclasses have
 * empty doExecute bodies and differ only in their @JobConfig settings (cluster singleton, plain
 * singleton, non-singleton, or no annotation at all). The map keys "attr1" and "objectAttr" match
 * the keyAttributes declared on the annotated jobs.
 */
package org.jalrenor.rtfs.common.schedule.job;

import java.util.HashMap;
import java.util.Map;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.concurrent.LockService;
import org.quartz.JobExecutionContext;

public class JobTestUtils {

    /**
     * Same entries as createSingletonJobDataMap, plus the lock service stored under "lockService";
     * the caller's objectAttrValue is stored as given, so null is kept as a null value.
     */
    public static Map<String, Object> createClusterSingletonJobDataMap(LockService lockService, Object objectAttrValue) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("lockService", lockService);
        dataMap.put("attr1", "value1");
        dataMap.put("objectAttr", objectAttrValue);
        return dataMap;
    }

    public static Map<String, Object> createSingletonJobDataMap(Object objectAttrValue) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("attr1", "value1");
        dataMap.put("objectAttr", objectAttrValue);
        return dataMap;
    }

    /**
     * Both map keys are declared as key attributes, so objectAttr is part of this job's key.
     */
    @JobConfig(jobName = JobName.TEST_JOB, singleton = true, clusterSingleton = true,
            keyAttributes = {"attr1", "objectAttr"})
    public static class ClusterSingletonJob extends JobCommand {

        @Override
        protected void doExecute(JobExecutionContext context) throws ArtifactoryFederationException {
        }
    }

    /**
     * Only "attr1" is a key attribute here, so the objectAttr value is outside this job's key.
     */
    @JobConfig(jobName = JobName.TEST_JOB, singleton = true, clusterSingleton = false,
            keyAttributes = {"attr1"}, description = "some description")
    public static class SingletonJob extends JobCommand {
        @Override
        protected void doExecute(JobExecutionContext context) {
        }
    }

    /**
     * Declares no keyAttributes, unlike the two singleton jobs above.
     */
    @JobConfig(jobName = JobName.TEST_JOB, singleton = false, clusterSingleton = false)
    public static class NonSingletonJob extends JobCommand {
        @Override
        protected void doExecute(JobExecutionContext context) {
        }
    }

    public static class NoConfigJob extends JobCommand {
        @Override
        protected void doExecute(JobExecutionContext context) {
        }
    }
}
