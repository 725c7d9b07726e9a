package org.jalrenor.rtfs.common.schedule.job;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

import org.jalrenor.rtfs.common.context.ContextCreationListener;
import org.jalrenor.rtfs.common.schedule.jobs.distributor.DistributorJob;
import org.jalrenor.rtfs.common.schedule.jobs.fullsync.FullSyncDirCleanupJob;
import org.jalrenor.rtfs.common.schedule.jobs.fullsync.FullSyncJob;
import org.jalrenor.rtfs.common.schedule.jobs.heartbeat.HeartbeatJob;
import org.jalrenor.rtfs.common.schedule.jobs.shiftevents.ShiftEventsJob;

@AllArgsConstructor
public class JobInitializer implements ContextCreationListener {

    private final JobService jobService;

    @Override
    public void onContextCreated() {
        // Starts immediately and repeats every 60000 ms. Repeating scheduling is accepted because
        // HeartbeatJob sets clusterSingleton false.
        jobService.scheduleRepeating(HeartbeatJob.class, Map.of(),
                TimeUnit.SECONDS.toMillis(0),
                TimeUnit.SECONDS.toMillis(60));

        // Quartz cron with a seconds field. It fires every 15 seconds.
        jobService.scheduleCron(ShiftEventsJob.class, Map.of(), "*/15 * * ? * * *");

        // Full syncs of the members pending one, at the start of every minute, on one node of
        // the cluster; and the cleanup of each node's full sync folder every minute.
        jobService.scheduleCron(FullSyncJob.class, Map.of(), "0 * * ? * * *");
        jobService.scheduleRepeating(FullSyncDirCleanupJob.class, Map.of(),
                TimeUnit.SECONDS.toMillis(60),
                TimeUnit.SECONDS.toMillis(60));
        // Every 5 seconds, the streams with events to send are handed to workers.
        jobService.scheduleRepeating(DistributorJob.class, Map.of(), 0, TimeUnit.SECONDS.toMillis(5));
    }
}
