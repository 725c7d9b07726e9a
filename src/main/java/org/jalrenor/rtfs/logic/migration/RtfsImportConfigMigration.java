/*
 * Runs a standalone import of repository configs into RTFS. It fetches all configs, imports them
 * in batches through the inherited importRTFSConfig, refreshes them with their RTFS state, then
 * migrates queues from event id 0. Unlike the phased run, it applies no status filtering and
 * ignores the returned success sets.
 */
package org.jalrenor.rtfs.logic.migration;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.exceptions.migration.MigrationException;
import org.jalrenor.rtfs.records.MigrationConfiguration;

@Slf4j
public class RtfsImportConfigMigration extends RtToRtfsMigration {

    public RtfsImportConfigMigration(MigrationConfiguration migrationConfiguration) {
        super(migrationConfiguration);
    }

    @Override
    public void startMigration() throws MigrationException {
        Instant now = Instant.now();
        log.info("Starting import config for: {} at: {}", rtUrl, now.toEpochMilli());


        // Any exception from this fetch propagates out of startMigration, while failed import
        // batches are only logged and flagged in hadErrors.
        List<FederatedConfigInfo> reposConfiguration = artifactoryBridge.getReposConfiguration();


        importRTFSConfig(
                reposConfiguration,
                migrationConfiguration.importBatchesSize()
        );

        // refresh the configs with their state in RTFS
        reposConfiguration = rtfsBridge.getReposState(reposConfiguration);

        migrateQueues(reposConfiguration, 0L);

        Duration between = Duration.between(now, Instant.now());
        log.info("Done import config for {} in {} seconds", rtUrl, between.toSeconds());
    }

}
