/*
 * Migrates federated repositories from RTFS back to Artifactory using the inherited bridges and
 * hadErrors flag. configPhase reads repository configurations from the Artifactory bridge and
 * returns the state RTFS reports for them. waitForEventsPhase reads the last event id from the
 * RTFS bridge, migrates queues and stops only those that migrated. Both phases return an empty set
 * on any exception.
 */
package org.jalrenor.rtfs.migrations;

import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.records.MigrationConfiguration;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RtfsToRtMigration class is a specialized migration handler that facilitates the process of migrating
 * from RTFS back to Artifactory.
 * This class extends the MigrationBase class and provides specific implementations of key migration phases
 * such as the configuration phase and event waiting phase.
 */
public class RtfsToRtMigration extends MigrationBase {
    private static final Logger log = LoggerFactory.getLogger(RtfsToRtMigration.class);

    public RtfsToRtMigration(MigrationConfiguration migrationConfiguration) {
        super(migrationConfiguration);
    }

    @Override
    protected Set<MirrorMemberInfoWithRepo> waitForEventsPhase(Collection<FederatedConfigInfo> federatedConfigInfos) {
        try {
            // Taken from the RTFS bridge, the reverse of RtToRtfsMigration, and passed unchanged
            // to migrateQueues; a failure here skips both queue steps.
            Long lastIdInSystem = rtfsBridge.getLastIdInSystem();

            log.info("Starting operations on queues...");
            Instant start = Instant.now();

            Set<MirrorMemberInfoWithRepo> successfullyMigratedQueues = migrateQueues(federatedConfigInfos, lastIdInSystem);
            // Only queues returned by migrateQueues are stopped, so a queue that failed to migrate
            // stays running.
            Set<MirrorMemberInfoWithRepo> successfullyStoppedQueues = stopQueues(successfullyMigratedQueues);

            log.info("Operations on the queues took: {} ms", Instant.now().toEpochMilli() - start.toEpochMilli());
            return successfullyStoppedQueues;
        } catch (Exception e) {
            // Unlike configPhase, a failure here does not set hadErrors.
            log.error("Error during wait for events phase: {}", e.getMessage(), e);
            return new HashSet<>();
        }
    }

    @Override
    protected boolean isRtfsEnabled() {
        return false;
    }

    @Override
    protected Set<FederatedConfigInfo> configPhase() {
        try {
            List<FederatedConfigInfo> reposConfiguration = artifactoryBridge.getReposConfiguration();
            // The configs fetched from Artifactory serve only as input to getReposState; the
            // result holds what RTFS reports, with equal entries collapsed by the HashSet.
            return new HashSet<>(rtfsBridge.getReposState(reposConfiguration));
        } catch (Exception e) {
            hadErrors = true;
            log.error(e.getMessage(), e);
        }
        return new HashSet<>();
    }

}
