/*
 * Supplies the config and events phases for a migration whose isRtfsEnabled is false. Its config
 * phase imports nothing: it fetches repository configs through artifactoryBridge and returns them
 * as refreshed by rtfsBridge's state lookup, or an empty set with hadErrors set on failure. Its
 * events phase reads the last event id from rtfsBridge, migrates queues from that id and stops
 * only the ones that migrated.
 */
package org.jalrenor.rtfs.logic.migration;

import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.records.MigrationConfiguration;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;

@Slf4j
public class RtfsToRtMigration extends MigrationBase {

    public RtfsToRtMigration(MigrationConfiguration migrationConfiguration) {
        super(migrationConfiguration);
    }

    @Override
    protected Set<MirrorMemberInfoWithRepo> waitForEventsPhase(Collection<FederatedConfigInfo> federatedConfigInfos) {
        try {
            // The last id comes from rtfsBridge here, and no migration status change is made
            // before reading it.
            Long lastIdInSystem = rtfsBridge.getLastIdInSystem();

            log.info("Starting operations on queues...");
            Instant start = Instant.now();
            Set<MirrorMemberInfoWithRepo> successfullyMigratedQueues = migrateQueues(
                    federatedConfigInfos,
                    lastIdInSystem
            );
            // Only queues that migrated are stopped; if reading, migrating or stopping throws, the
            // catch yields an empty set, so no queue counts as stopped.
            Set<MirrorMemberInfoWithRepo> successfullyStoppedQueues = stopQueues(successfullyMigratedQueues);
            log.info("Operations on the queues took: {} ms",
                    (Instant.now().toEpochMilli() - start.toEpochMilli()));

            return successfullyStoppedQueues;
        } catch (Exception e) {
            log.error("Error during wait for events phase: {}", e.getMessage(), e);
            // Return empty set on error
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
            // Copied into a HashSet, so entries equal under FederatedConfigInfo equality collapse
            // into one.
            return new HashSet<>(rtfsBridge.getReposState(reposConfiguration));
        } catch (Exception e) {
            hadErrors = true;
            log.error(e.getMessage(), e);
            return new HashSet<>();
        }
    }
}
