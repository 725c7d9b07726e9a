/*
 * Runs as a Quartz job on each node. It lists the full sync work folder under the configured data
 * dir, keeps only the entries that are both older than the grace cutoff and unknown to the local
 * full sync records, and force-deletes those one by one. The grace period is read once, when the
 * job is built.
 */
package org.jalrenor.rtfs.common.schedule.jobs.fullsync;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jalrenor.rtfs.common.ConstantValues;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.schedule.job.JobCommand;
import org.jalrenor.rtfs.common.schedule.job.JobConfig;
import org.jalrenor.rtfs.common.schedule.job.JobName;
import org.jalrenor.rtfs.sync.FullSyncLocalRecordService;
import org.quartz.JobExecutionContext;

/**
 * Deletes what full syncs left in <data>/tmp/work/fullSync: each entry unchanged for longer than
 * the grace period (system property rtfs.full.sync.grace.period.min, 60 minutes by default) whose
 * name no full sync is using. Each node cleans its own folder.
 */
@Slf4j
@JobConfig(
        jobName = JobName.FULL_SYNC_DIR_CLEANUP,
        description = "full sync folder cleanup job",
        clusterSingleton = false
)
public class FullSyncDirCleanupJob extends JobCommand {

    private final BaseConfiguration configuration;
    private final FullSyncLocalRecordService fullSyncLocalRecordService;
    private final long gracePeriodMillis;

    public FullSyncDirCleanupJob(BaseConfiguration configuration, FullSyncLocalRecordService fullSyncLocalRecordService) {
        this.configuration = configuration;
        this.fullSyncLocalRecordService = fullSyncLocalRecordService;
        // Long.getLong falls back to 60 when the property is unset or not a number, and 60 minutes
        // gives 3,600,000 ms.
        gracePeriodMillis = TimeUnit.MINUTES.toMillis(Long.getLong("rtfs.full.sync.grace.period.min", 60));
    }

    @Override
    protected void doExecute(JobExecutionContext context) {
        // listFiles gives null when the path is missing or is not a folder, so a node with no such
        // folder just returns.
        File[] entries = new File(configuration.getDataDir() + ConstantValues.FULL_SYNC_DIR_PATH).listFiles();
        if (entries == null) {
            log.debug("No full sync folder to clean");
            return;
        }
        // For example, a clock at 7,200,000 ms with the default grace gives a cutoff of 3,600,000,
        // so only entries modified earlier qualify.
        long overdue = System.currentTimeMillis() - gracePeriodMillis;
        deleteFiles(Arrays.stream(entries)
                .filter(entry -> entry.lastModified() < overdue && !isInUse(entry.getName()))
                .toList());
    }

    private boolean isInUse(String name) {
        // Only the bare entry name is compared, against the initiator map's keys and the responder
        // collection. Both are fetched again for each old entry.
        return fullSyncLocalRecordService.getInitiatorFileListsInUse().containsKey(name)
                || fullSyncLocalRecordService.getResponderFileListsInUse().contains(name);
    }

    /**
     * An entry that cannot be deleted is logged and left for the next run.
     */
    void deleteFiles(List<File> files) {
        // Each entry is deleted on its own, so one failure does not stop the rest.
        for (File file : files) {
            try {
                handleSingleFile(file);
            } catch (IOException e) {
                log.warn("Failed to delete the full sync leftover {}: {}", file, e.getMessage());
            }
        }
    }

    void handleSingleFile(File file) throws IOException {
        // forceDelete also removes a folder with all its contents, and throws IOException when
        // anything cannot be removed.
        FileUtils.forceDelete(file);
        log.info("Deleted the full sync leftover {}", file);
    }
}
