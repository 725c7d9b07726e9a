/*
 * Runs a migration into RTFS on top of MigrationBase by supplying its config and events phases.
 * The config phase fetches repository configs through artifactoryBridge and, on stateful runs,
 * narrows them by saved migration status. It then imports them into RTFS in batches and returns
 * the union of newly imported and earlier recorded repos. The events phase changes the migration
 * status, reads the last event id, migrates queues for the given repos from that id, then stops
 * only the queues that migrated. Failures are logged and become empty or partial results instead
 * of exceptions; in the config path the inherited hadErrors flag is also set.
 */
package org.jalrenor.rtfs.logic.migration;

import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.migration.MigrationPhase;
import org.jalrenor.rtfs.exceptions.migration.CleanupTenantException;
import org.jalrenor.rtfs.exceptions.network.RtfsBridgeException;
import org.jalrenor.rtfs.records.MigrationConfiguration;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;

@Slf4j
public class RtToRtfsMigration extends MigrationBase {


    public RtToRtfsMigration(MigrationConfiguration migrationConfiguration) {
        super(migrationConfiguration);
    }

    @Override
    protected Set<FederatedConfigInfo> configPhase() {
        log.info("Starting config phase...");
        // Declared before the try so the catch can return it: it stays empty unless the failure
        // comes after the combined set is assigned, for example during the final timing log.
        Set<FederatedConfigInfo> allSuccessfulRepos = new HashSet<>();

        try {
            Instant start = Instant.now();

            // Fetch failures are swallowed and give an empty list, so the phase goes on with
            // nothing to import, but the error flag is set.
            List<FederatedConfigInfo> allRepos = fetchReposConfiguration();
            log.debug("Fetched {} repository configurations", allRepos.size());

            Collection<FederatedConfigInfo> reposToProcess = filterReposForProcessing(allRepos);
            log.debug("Filtered repositories: {}/{} for processing", reposToProcess.size(), allRepos.size());

            // Taken from the full fetched list, not the filtered one, so repos left out of
            // processing can still count as successful.
            Set<FederatedConfigInfo> previouslySuccessfulRepos = getPreviouslySuccessfulRepos(allRepos);
            log.debug("Fetched {} previously successful repositories", previouslySuccessfulRepos.size());

            // Copied into a new ArrayList because Lists.partition needs a List and returns views
            // over it, while the filter only promises a Collection.
            Set<FederatedConfigInfo> successfulRepos = importRTFSConfig(
                    new ArrayList<>(reposToProcess),
                    migrationConfiguration.importBatchesSize()
            );
            log.debug("Successfully imported configuration for {} repositories", successfulRepos.size());

            // A HashSet union, so a repo that is both imported now and recorded earlier is counted
            // once, as judged by FederatedConfigInfo equality.
            allSuccessfulRepos = combineSuccessfulRepos(successfulRepos, previouslySuccessfulRepos);
            log.info("Config phase completed. Total successful repositories: {}", allSuccessfulRepos.size());

            logConfigPhaseCompletion(start, allSuccessfulRepos.size(), allRepos.size());

            return allSuccessfulRepos;

        } catch (Exception e) {
            hadErrors = true;
            log.error("Error in config phase", e);
            return allSuccessfulRepos;
        }
    }

    private Collection<FederatedConfigInfo> filterReposForProcessing(List<FederatedConfigInfo> allRepos) {
        // Status filtering applies only when the run is stateful and the status service already
        // holds status; otherwise every fetched repo is imported again.
        if (migrationConfiguration.statefulRun() && migrationStatusService.hasStatus()) {
            return migrationStatusService.filterConfigsByPhase(allRepos, MigrationPhase.IMPORT_CONFIG_SUCCESS);
        }
        return allRepos;
    }

    private Set<FederatedConfigInfo> getPreviouslySuccessfulRepos(List<FederatedConfigInfo> allRepos) {
        // Uses the same condition as the filter above, so both views come from the same stored
        // status; a stateless run or one without stored status has no earlier successes.
        if (migrationConfiguration.statefulRun() && migrationStatusService.hasStatus()) {
            return migrationStatusService.filterConfigsByPhase(allRepos, null);
        }
        return new HashSet<>();
    }

    private Set<FederatedConfigInfo> combineSuccessfulRepos(
            Set<FederatedConfigInfo> successfulRepos,
            Set<FederatedConfigInfo> previouslySuccessfulRepos
    ) {
        Set<FederatedConfigInfo> allSuccessfulRepos = new HashSet<>(successfulRepos);
        allSuccessfulRepos.addAll(previouslySuccessfulRepos);
        return allSuccessfulRepos;
    }

    @Override
    protected Set<MirrorMemberInfoWithRepo> waitForEventsPhase(Collection<FederatedConfigInfo> federatedConfigInfo) {
        try {
            Instant start = Instant.now();

            // The status is changed before the last event id is read; an exception from either
            // call, or anything else in this try, is logged and gives an empty immutable set.
            artifactoryBridge.changeMigrationStatus("MIGRATING_EVENTS_TO_RTFS");
            Long lastIdInSystem = artifactoryBridge.getLastIdInSystem();

            // Stopping is fed only with members whose queues migrated; a failed or skipped
            // migration step gives an empty set, so stopping is skipped too.
            Set<MirrorMemberInfoWithRepo> successfulQueueMembers = processMigrationQueues(federatedConfigInfo, lastIdInSystem);
            Set<MirrorMemberInfoWithRepo> stoppedSuccessfully = processStopQueues(successfulQueueMembers);

            logEventPhaseCompletion(start, stoppedSuccessfully.size());

            return stoppedSuccessfully;

        } catch (Exception e) {
            log.error("Error in events phase", e);
            return Set.of();
        }
    }

    protected Set<FederatedConfigInfo> importRTFSConfig(List<FederatedConfigInfo> federatedConfigInfo, int importBatchesSize) {
        Set<FederatedConfigInfo> successfulImports = new HashSet<>();
        // Non-positive sizes fall back to 1000 because Lists.partition rejects sizes below 1; for
        // example 2500 repos with size 0 give batches of 1000, 1000 and 500.
        int effectiveBatchSize = importBatchesSize > 0 ? importBatchesSize : 1000;

        log.info("Starting import of RTFS config with batch size: {}", effectiveBatchSize);
        Instant startImportConfigs = Instant.now();

        List<List<FederatedConfigInfo>> partitions = Lists.partition(federatedConfigInfo, effectiveBatchSize);

        for (List<FederatedConfigInfo> batch : partitions) {
            try {
                // A batch succeeds or fails as a whole: if its import or status update throws,
                // none of its repos are added, hadErrors is set and the loop moves on to the next
                // batch.
                processImportBatch(batch);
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
        // Always reports RTFS as enabled for this migration.
        return true;
    }

    private List<FederatedConfigInfo> fetchReposConfiguration() {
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
        log.info(
                "Config phase took: {} ms with {} successful repos out of {}",
                duration.toMillis(),
                successfulRepos,
                allRepos
        );
    }


    private void processImportBatch(List<FederatedConfigInfo> batch) throws RtfsBridgeException {
        Instant startBatchImport = Instant.now();

        log.info("Processing batch of size {}", batch.size());
        rtfsBridge.processImportRequest(batch);
        // Runs only after the import request returns without throwing, so a rejected batch is
        // never marked IMPORT_CONFIG_SUCCESS; if this update throws, the batch is reported as
        // failed even though the import already went through.
        migrationStatusService.updateMigrationPhase(batch, MigrationPhase.IMPORT_CONFIG_SUCCESS);

        log.info(
                "Import batch of size {} took: {} ms",
                batch.size(),
                Duration.between(startBatchImport, Instant.now()).toMillis()
        );
    }

    private void logImportCompletion(int successful, int all, Instant start) {
        log.info(
                "Completed import of RTFS config with {} successful imports out of {}",
                successful,
                all
        );
        log.info("Total import process took: {} ms", Duration.between(start, Instant.now()).toMillis());
    }

    private Set<MirrorMemberInfoWithRepo> processMigrationQueues(
            Collection<FederatedConfigInfo> repos,
            long lastIdInSystem
    ) {
        try {
            // An empty repo collection skips queue migration and returns an empty set, which
            // processStopQueues then treats as nothing to stop.
            if (repos.isEmpty()) {
                log.info("No successful queues to migrate");
                return new HashSet<>();
            }

            log.info("Starting queue migration");
            Instant startQueueMigration = Instant.now();
            Set<MirrorMemberInfoWithRepo> successful = migrateQueues(repos, lastIdInSystem);

            log.info(
                    "Queue migration took: {} ms with {} successful members",
                    Duration.between(startQueueMigration, Instant.now()).toMillis(),
                    successful.size()
            );

            return successful;

        } catch (Exception e) {
            log.error("Error in queue migration", e);
            return new HashSet<>();
        }
    }

    private Set<MirrorMemberInfoWithRepo> processStopQueues(Collection<MirrorMemberInfoWithRepo> members) {
        // Checked before the try so an empty input skips stopping without starting a timer or
        // logging a duration.
        if (members.isEmpty()) {
            log.info("No successful queues to stop");
            return new HashSet<>();
        }

        try {
            log.info("Starting queue stopping for {} successful members", members.size());
            Instant startStopQueues = Instant.now();
            Set<MirrorMemberInfoWithRepo> stoppedSuccessfully = stopQueues(members);

            log.info("Stopping queues took: {} ms", Duration.between(startStopQueues, Instant.now()).toMillis());

            return stoppedSuccessfully;

        } catch (Exception e) {
            log.error("Failed to stop queues", e);
            return new HashSet<>();
        }
    }

    private void logEventPhaseCompletion(Instant start, int successfulRepos) {
        log.info("Events phase completed with {} successful repos", successfulRepos);
        log.info("Complete event phase took: {} ms", Duration.between(start, Instant.now()).toMillis());
    }

    /**
     * Wraps bridge failures in CleanupTenantException, with the customer name in the message and
     * the bridge exception as cause; other runtime exceptions pass through unchanged.
     */
    private void cleanupTenantFromRtfs() throws CleanupTenantException {
        try {
            log.info("Cleaning tenant from RTFS: {}", migrationConfiguration.customerName());
            rtfsBridge.cleanTenant(migrationConfiguration.customerName());
            log.info("Tenant {} cleaned from RTFS successfully", migrationConfiguration.customerName());
        } catch (RtfsBridgeException e) {
            throw new CleanupTenantException(
                    "Failed to clean tenant from RTFS: %s".formatted(migrationConfiguration.customerName()),
                    e
            );
        }
    }

}
