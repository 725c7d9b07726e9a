package org.jalrenor.rtfs.common.schedule.jobs.distributor;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.schedule.job.JobCommand;
import org.jalrenor.rtfs.common.schedule.job.JobConfig;
import org.jalrenor.rtfs.common.schedule.job.JobName;
import org.jalrenor.rtfs.workers.DistributorService;
import org.quartz.JobExecutionContext;

/**
 * Hands the streams that have events to send to workers. Each node runs its own: the streams are
 * picked under row locks, so two nodes never take the same stream.
 */
@JobConfig(
        jobName = JobName.DISTRIBUTOR,
        description = "distributor job",
        clusterSingleton = false
)
@RequiredArgsConstructor
public class DistributorJob extends JobCommand {

    private final DistributorService distributorService;

    @Override
    protected void doExecute(JobExecutionContext context) {
        distributorService.run();
    }
}
