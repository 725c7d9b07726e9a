/*
 * Migrates federated repositories from Artifactory to RTFS in two phases that share the inherited
 * bridges, migration status service and hadErrors flag. configPhase reads every repository
 * configuration from the Artifactory bridge. When a stateful run already has status, it narrows
 * that list through the status service. It then imports the remaining configs into RTFS in batches
 * and returns the union of newly and previously successful configs. waitForEventsPhase records the
 * migration status, reads the last event id from Artifactory, migrates member queues and then
 * stops only the queues whose migration succeeded; each phase turns an exception into an empty
 * result instead of throwing.
 */
package org.jalrenor.rtfs.migrations;

import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.migration.MigrationPhase;
import org.jalrenor.rtfs.exceptions.RtfsBridgeException;
import org.jalrenor.rtfs.records.MigrationConfiguration;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles migration from Artifactory to RTFS.
 * <br>
 * The config phase fetches the repository configurations, skips those already imported in a
 * stateful run, and imports the rest into RTFS in batches.
 * <br>
 * The events phase marks the migration status, migrates the member queues of the given
 * repositories and then stops the successfully migrated queues.
 */
public class RtToRtfsMigration extends MigrationBase {
    private static final Logger log = LoggerFactory.getLogger(RtToRtfsMigration.class);

    public RtToRtfsMigration(MigrationConfiguration migrationConfiguration) {
        super(migrationConfiguration);
    }

    @Override
    protected Set<FederatedConfigInfo> configPhase() {
        log.info("Starting config phase...");

        // Any exception that reaches this catch is logged and yields an empty set, so the caller
        // sees no successful repos; hadErrors is set only by the fetch and batch steps, which
        // catch their own failures.
        try {
            Instant start = Instant.now();

            // Step 1: Fetch all repositories configuration
            List<FederatedConfigInfo> allRepos = fetchReposConfiguration();
            log.debug("Fetched {} repository configurations", allRepos.size());

            // Step 2: Filter repositories based on last successful state
            Collection<FederatedConfigInfo> reposToProcess = filterReposForProcessing(allRepos);
            log.debug("Filtered repositories: {}/{} for processing", reposToProcess.size(), allRepos.size());

            // Step 3: Fetch previously successful results
            Set<FederatedConfigInfo> previouslySuccessfulRepos = getPreviouslySuccessfulRepos(allRepos);
            log.debug("Fetched {} previously successful repositories", previouslySuccessfulRepos.size());

            // Step 4: Import config in batches and get successful ones
            Set<FederatedConfigInfo> successfulRepos = importRTFSConfig(new ArrayList<>(reposToProcess), importBatchesSize);
            log.debug("Successfully imported configuration for {} repositories", successfulRepos.size());

            // Step 5: Combine results
            Set<FederatedConfigInfo> allSuccessfulRepos = combineSuccessfulRepos(successfulRepos, previouslySuccessfulRepos);
            log.info("Config phase completed. Total successful repositories: {}", allSuccessfulRepos.size());

            // Log completion metrics
            logConfigPhaseCompletion(start, allSuccessfulRepos.size(), allRepos.size());
            return allSuccessfulRepos;

        } catch (Exception e) {
            log.error("Error in config phase", e);
            return Set.of();
        }
    }

    private Collection<FederatedConfigInfo> filterReposForProcessing(List<FederatedConfigInfo> allRepos) {
        // The list is narrowed by the IMPORT_CONFIG_SUCCESS phase only when both statefulRun is
        // set and the status service reports existing status; otherwise every fetched config is
        // imported again.
        if (statefulRun && migrationStatusService.hasStatus()) {
            return migrationStatusService.filterConfigsByPhase(allRepos, MigrationPhase.IMPORT_CONFIG_SUCCESS);
        }
        return allRepos;
    }

    private Set<FederatedConfigInfo> getPreviouslySuccessfulRepos(List<FederatedConfigInfo> allRepos) {
        // Uses the same condition as filterReposForProcessing, so on a stateless run, or one with
        // no status yet, this adds nothing and the phase result is just the newly imported
        // configs.
        if (statefulRun && migrationStatusService.hasStatus()) {
            return migrationStatusService.filterConfigsByPhase(allRepos, null);
        }
        return new HashSet<>();
    }

    private Set<FederatedConfigInfo> combineSuccessfulRepos(Set<FederatedConfigInfo> successfulRepos, Set<FederatedConfigInfo> previouslySuccessfulRepos) {
        // The union relies on FederatedConfigInfo equality, so a config found in both sets counts
        // once: 3 new plus 5 previous with 1 shared gives 7.
        Set<FederatedConfigInfo> allSuccessfulRepos = new HashSet<>(successfulRepos);
        allSuccessfulRepos.addAll(previouslySuccessfulRepos);
        return allSuccessfulRepos;
    }

    /**
     * Waits for and processes migration events for the specified repositories.
     * Handles queue migration and stopping processes with status updates.
     *
     * @param federatedConfigInfos Collection of repository configurations to process
     * @return Set of successfully processed mirror members
     */
    @Override
    protected Set<MirrorMemberInfoWithRepo> waitForEventsPhase(Collection<FederatedConfigInfo> federatedConfigInfos) {
        // Steps run in order: status change, last id, queue migration, stopping. An exception from
        // the first two lands here and the phase returns no members. This includes a null last id,
        // which throws when it is unboxed for processMigrationQueues.
        try {
            Instant start = Instant.now();
            artifactoryBridge.changeMigrationStatus("MIGRATING_EVENTS_TO_RTFS");

            // Read from the Artifactory bridge before any queue is touched, and passed unchanged
            // to migrateQueues.
            Long lastIdInSystem = artifactoryBridge.getLastIdInSystem();

            // Process queue migrations
            Set<MirrorMemberInfoWithRepo> successfulQueueMembers = processMigrationQueues(federatedConfigInfos, lastIdInSystem);

            // Stop queues for successful migrations
            Set<MirrorMemberInfoWithRepo> stoppedSuccessfully = processStopQueues(successfulQueueMembers);

            logEventPhaseCompletion(start, stoppedSuccessfully.size());
            return stoppedSuccessfully;

        } catch (Exception e) {
            log.error("Error in events phase", e);
            return Set.of();
        }
    }

    /**
     * Returns only configs whose batch was both imported and recorded in the status service. A
     * failing batch is dropped as a whole and sets hadErrors, but later batches still run.
     */
    protected Set<FederatedConfigInfo> importRTFSConfig(List<FederatedConfigInfo> federatedConfigInfo, int importBatchesSize) {
        Set<FederatedConfigInfo> successfulImports = new HashSet<>();
        // A non-positive size falls back to 1000, which also keeps Lists.partition, which rejects
        // sizes below 1, from throwing.
        int effectiveBatchSize = importBatchesSize > 0 ? importBatchesSize : 1000;

        log.info("Starting import of RTFS config with batch size: {}", effectiveBatchSize);
        Instant startImportConfigs = Instant.now();

        // Partitions are consecutive sublists of the input: 2500 configs with size 1000 give
        // batches of 1000, 1000 and 500, and an empty input gives no batches and an empty result.
        List<List<FederatedConfigInfo>> partitions = Lists.partition(federatedConfigInfo, effectiveBatchSize);

        for (List<FederatedConfigInfo> batch : partitions) {
            try {
                processImportBatch(batch);
                // Reached only after processImportBatch returns, so a batch whose import succeeded
                // but whose phase update threw is not counted.
                successfulImports.addAll(batch);

            } catch (Exception e) {
                log.error("Failed to import RTFS config batch", e);
                hadErrors = true;
            }
        }

        logImportCompletion(successfulImports.size(), federatedConfigInfo.size(), startImportConfigs);
        return successfulImports;
    }

    @Override
    protected boolean isRtfsEnabled() {
        // The subclass RtfsImportConfigMigration returns false instead, and its startQueue reads
        // this flag to decide whether to disable RTFS when setting a queue status fails.
        return true;
    }

    private List<FederatedConfigInfo> fetchReposConfiguration() {
        // A fetch failure returns an empty list and sets hadErrors, so the config phase goes on and
        // reports zero successes instead of throwing.
        try {
            log.info("Fetching repository configurations");
            return artifactoryBridge.getReposConfiguration();
        } catch (Exception e) {
            log.error("Failed to fetch repository configurations", e);
            hadErrors = true;
            return List.of();
        }
    }

    private void logConfigPhaseCompletion(Instant start, int successfulRepos, int allRepos) {
        Duration duration = Duration.between(start, Instant.now());
        // The successful count can include previously successful repos, which is why it is
        // reported against all fetched repos rather than only those processed in this run.
        log.info("Config phase took: {} ms with {} successful repos out of {}",
                duration.toMillis(),
                successfulRepos, allRepos);
    }

    private void processImportBatch(List<FederatedConfigInfo> batch) throws RtfsBridgeException {
        Instant startBatchImport = Instant.now();
        log.info("Processing batch of size {}", batch.size());

        // The phase is recorded only after the RTFS import call returns, so a batch whose import
        // throws is never marked IMPORT_CONFIG_SUCCESS.
        rtfsBridge.processImportRequest(batch);
        migrationStatusService.updateMigrationPhase(batch, MigrationPhase.IMPORT_CONFIG_SUCCESS);

        log.info("Import batch of size {} took: {} ms",
                batch.size(),
                Duration.between(startBatchImport, Instant.now()).toMillis());
    }

    private void logImportCompletion(int successful, int all, Instant start) {
        log.info("Completed import of RTFS config with {} successful imports out of {}",
                successful, all);
        log.info("Total import process took: {} ms",
                Duration.between(start, Instant.now()).toMillis());
    }

    private Set<MirrorMemberInfoWithRepo> processMigrationQueues(Collection<FederatedConfigInfo> repos, long lastIdInSystem) {
        try {
            // An empty collection returns without calling migrateQueues. An exception from
            // migrateQueues also yields an empty set, and processStopQueues then skips stopping.
            if (repos.isEmpty()) {
                log.info("No successful queues to migrate");
                return new HashSet<>();
            }

            log.info("Starting queue migration");
            Instant startQueueMigration = Instant.now();
            Set<MirrorMemberInfoWithRepo> successful = migrateQueues(repos, lastIdInSystem);

            log.info("Queue migration took: {} ms with {} successful members",
                    Duration.between(startQueueMigration, Instant.now()).toMillis(),
                    successful.size());

            return successful;
        } catch (Exception e) {
            log.error("Error in queue migration", e);
            return new HashSet<>();
        }
    }

    private Set<MirrorMemberInfoWithRepo> processStopQueues(Collection<MirrorMemberInfoWithRepo> members) {
        // Members arrive here only if migrateQueues reported them as successful. An empty set
        // skips stopQueues, and a failure in stopQueues returns an empty set, so the phase reports
        // zero stopped members.
        if (members.isEmpty()) {
            log.info("No successful queues to stop");
            return new HashSet<>();
        }

        try {
            log.info("Starting queue stopping for {} successful members", members.size());
            Instant startStopQueues = Instant.now();

            Set<MirrorMemberInfoWithRepo> stoppedSuccessfully = stopQueues(members);

            log.info("Stopping queues took: {} ms",
                    Duration.between(startStopQueues, Instant.now()).toMillis());

            return stoppedSuccessfully;
        } catch (Exception e) {
            log.error("Failed to stop queues", e);
            return new HashSet<>();
        }
    }

    private void logEventPhaseCompletion(Instant start, int successfulRepos) {
        log.info("Events phase completed with {} successful repos", successfulRepos);
        log.info("Complete event phase took: {} ms",
                Duration.between(start, Instant.now()).toMillis());
    }
}
