/*
 * Calls HeartbeatService.heartbeat on each trigger. With clusterSingleton off, it can be scheduled
 * as a repeating job, and its default singleton flag makes JobCommand skip a run while another run
 * in the same JVM holds the lock.
 */
package org.jalrenor.rtfs.common.schedule.jobs.heartbeat;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.schedule.job.JobCommand;
import org.jalrenor.rtfs.common.schedule.job.JobConfig;
import org.jalrenor.rtfs.common.schedule.job.JobName;
import org.jalrenor.rtfs.common.schedule.jobs.service.HeartbeatService;
import org.quartz.JobExecutionContext;

@AllArgsConstructor
@Slf4j
@JobConfig(
        jobName = JobName.HEARTBEAT,
        description = "heartbeat job",
        clusterSingleton = false
)
public class HeartbeatJob extends JobCommand {

    private final HeartbeatService service;

    @Override
    protected void doExecute(JobExecutionContext context) {
        service.heartbeat();
    }
}
