/*
 * Runs a queue-migration workflow against a platform's Artifactory and RTFS endpoints. The
 * constructor builds one shared HTTP client from the configured platform URL and token supplier,
 * then wires the Artifactory bridge, the RTFS bridge and the status service on top of it.
 * startMigration calls the subclass hooks in order: configPhase, then waitForEventsPhase with the
 * configs it returned. Subclasses use stopQueues and migrateQueues to run one task per member in a
 * fixed thread pool; each success is recorded as a phase in the status service and each failure
 * sets hadErrors. hadErrors later decides which completion status is written.
 */
package org.jalrenor.rtfs.logic.migration;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.rtfs.dto.migration.MigrationPhase;
import org.jalrenor.rtfs.exceptions.migration.MigrationException;
import org.jalrenor.rtfs.exceptions.readiness.RtfsReadyException;
import org.jalrenor.rtfs.logic.network.ArtifactoryBridge;
import org.jalrenor.rtfs.logic.network.ArtifactoryBridgeImpl;
import org.jalrenor.rtfs.logic.network.HttpClient;
import org.jalrenor.rtfs.logic.network.HttpClientImpl;
import org.jalrenor.rtfs.logic.network.RtfsBridge;
import org.jalrenor.rtfs.logic.network.RtfsBridgeImpl;
import org.jalrenor.rtfs.logic.network.ServiceBridge;
import org.jalrenor.rtfs.logic.status.MigrationStatusService;
import org.jalrenor.rtfs.logic.status.MigrationStatusServiceImpl;
import org.jalrenor.rtfs.logic.tasks.MigrateQueueTask;
import org.jalrenor.rtfs.logic.tasks.StopQueueTask;
import org.jalrenor.rtfs.records.MigrateQueueResult;
import org.jalrenor.rtfs.records.MigrationConfiguration;
import org.jalrenor.rtfs.records.MigrationPlan;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;
import org.jalrenor.rtfs.records.StopQueueResult;
import org.jalrenor.rtfs.utils.PathUtils;
import org.jalrenor.rtfs.utils.RepoUtils;

/**
 * Subclasses supply isRtfsEnabled and the config and events phases; this base class owns the
 * network wiring, the thread pools, the per-member phase bookkeeping and the final status
 * reporting.
 */
@Slf4j
public abstract class MigrationBase {

    protected final MigrationStatusService migrationStatusService;
    protected final MigrationConfiguration migrationConfiguration;
    /**
     * Upper bound on pool size for both stop and migrate tasks; it is always 1 unless parallel
     * mode is on.
     */
    private final int maxThreads;
    /**
     * These three fields are filled by retrieveAccessToken during construction and are then read
     * to build the HTTP client and the Artifactory URL.
     */
    Supplier<String> accessTokenSupplier;
    String accessToken;
    String rtUrl;
    /**
     * Context path that PathUtils resolves through the shared client; it is the base URL of
     * rtfsBridge.
     */
    protected String rtfsUrl;
    protected final ArtifactoryBridge artifactoryBridge;
    protected final RtfsBridge rtfsBridge;

    // Track if any errors occurred during migration
    protected boolean hadErrors = false;

    protected MigrationBase(MigrationConfiguration migrationConfiguration) {
        this.migrationConfiguration = migrationConfiguration;
        // With parallelMode false and executorThreads 8, maxThreads is 1, so every member is
        // handled one after another.
        this.maxThreads = migrationConfiguration.parallelMode() ? migrationConfiguration.executorThreads() : 1;
        // Must run before the client is built, because it sets rtUrl, accessTokenSupplier and
        // accessToken, which the next lines read.
        retrieveAccessToken(migrationConfiguration.platformUrl(), migrationConfiguration.accessTokenSupplier());

        HttpClient client = new HttpClientImpl(
                this.accessTokenSupplier, this.accessToken, this.migrationConfiguration.httpClientConfiguration());
        // The client is passed to PathUtils, so it has to be built before rtfsUrl is resolved.
        this.rtfsUrl = PathUtils.getContextPath(migrationConfiguration.platformUrl(), client);
        // The bridge is rooted at the Artifactory URL plus "/api/federation"; for a parsed
        // platform URL P this gives P/artifactory/api/federation.
        this.artifactoryBridge = new ArtifactoryBridgeImpl(client, this.rtUrl + "/api/federation");
        // The statefulRun flag is handed to the status service, which the filters below query
        // through hasStatus and filterMembersByPhase.
        this.migrationStatusService = new MigrationStatusServiceImpl(artifactoryBridge, migrationConfiguration.statefulRun());
        this.rtfsBridge = new RtfsBridgeImpl(client, this.rtfsUrl);

        if (migrationConfiguration.statefulRun()) {
            log.info("Stateful run enabled - will continue for each member from it's last successful phase");
        }
    }

    /**
     * Appends "/artifactory" to the parsed platform URL. It calls the supplier exactly once here,
     * and keeps both the fetched token and the supplier so the HTTP client gets both.
     */
    private void retrieveAccessToken(String platformUrl, Supplier<String> accessTokenSupplier) {
        String parsedPlatformUrl = PathUtils.parsePlatformUrl(platformUrl);
        this.rtUrl = "%s/artifactory".formatted(parsedPlatformUrl);
        this.accessTokenSupplier = accessTokenSupplier;
        this.accessToken = accessTokenSupplier.get();
    }

    /**
     * Passed to enableRTFS at the start of startMigration and given to every MigrateQueueTask.
     */
    protected abstract boolean isRtfsEnabled();
    protected abstract Set<FederatedConfigInfo> configPhase();
    protected abstract Set<MirrorMemberInfoWithRepo> waitForEventsPhase(Collection<FederatedConfigInfo> federatedConfigInfos);

    /**
     * The order is fixed: enable RTFS, config phase, events phase, final status when the plan is
     * RT_TO_RTFS, then persist when the run is stateful. A subclass's stopQueues and migrateQueues
     * calls inside the phases must finish before the status step reads hadErrors.
     */
    public void startMigration() throws MigrationException, RtfsReadyException {
        // Start timer
        Instant now = Instant.now();

        log.info("Starting migration for: {} at {}", rtUrl, now.toEpochMilli());
        // Artifactory is told whether RTFS is enabled before any config work starts.
        artifactoryBridge.enableRTFS(isRtfsEnabled());

        // Config phase
        Set<FederatedConfigInfo> successfulConfigs = configPhase();
        log.info("Config phase completed with {} successful repos", successfulConfigs.size());

        // Wait for events phase
        Set<MirrorMemberInfoWithRepo> fullySuccessfulRepos = waitForEventsPhase(successfulConfigs);
        log.info("Events phase completed with {} fully successful repos", fullySuccessfulRepos.size());

        // Set migration status to COMPLETED if RT_TO_RTFS
        if (migrationConfiguration.migrationPlan() == MigrationPlan.RT_TO_RTFS) {
            // Only this plan writes a final status; any other plan leaves it untouched, and
            // hadErrors is then only logged through the phase failures.
            setMigrationStatusToCompleted();
        }

        // End timer
        Duration between = Duration.between(now, Instant.now());
        log.info("Done migration for {} in {} seconds", rtUrl, between.toSeconds());

        if (migrationConfiguration.statefulRun()) {
            log.info("Stateful run is enabled, persisting migration status.");
            // Runs after the final status step, so phases recorded during this run are persisted
            // even when writing the status failed.
            migrationStatusService.persistMigrationStatus();
        }
    }

    /**
     * Returns only the members whose queue stop succeeded in this run. Unlike migrateQueues, it
     * does not add members that a stateful run skipped.
     */
    protected Set<MirrorMemberInfoWithRepo> stopQueues(
            Collection<MirrorMemberInfoWithRepo> mirrorMemberInfoWithRepos) {

        log.info("Starting stop queues process...");

        // Filter members based on migration phase
        Collection<MirrorMemberInfoWithRepo> membersToProcess = filterMembersForStopping(mirrorMemberInfoWithRepos);

        // Returning early also avoids newFixedThreadPool(0), which throws
        // IllegalArgumentException.
        if (membersToProcess.isEmpty()) {
            log.info("No queues to stop.");
            return new HashSet<>();
        }

        // Determine service bridge based on migration plan
        ServiceBridge serviceBridge = determineServiceBridge();

        // Execute stop queue tasks
        return executeStopQueueTasks(membersToProcess, serviceBridge);

    }

    private Collection<MirrorMemberInfoWithRepo> filterMembersForStopping(
            Collection<MirrorMemberInfoWithRepo> members) {
        // Filtering applies only when the run is stateful and the status service already holds a
        // status; otherwise every member is processed again.
        if (migrationConfiguration.statefulRun() && migrationStatusService.hasStatus()) {
            Collection<MirrorMemberInfoWithRepo> filteredMembers =
                    migrationStatusService.filterMembersByPhase(members, MigrationPhase.STOP_QUEUE_SUCCESS);
            log.info("Stateful run: processing {}/{} members for stopping queues",
                    filteredMembers.size(), members.size());
            return filteredMembers;
        }
        return members;
    }

    /**
     * RT_TO_RTFS stops queues through the Artifactory bridge; every other plan goes through the
     * RTFS bridge.
     */
    private ServiceBridge determineServiceBridge() {
        return migrationConfiguration.migrationPlan().equals(MigrationPlan.RT_TO_RTFS)
                ? artifactoryBridge
                : rtfsBridge;
    }

    private Set<MirrorMemberInfoWithRepo> executeStopQueueTasks(
            Collection<MirrorMemberInfoWithRepo> members,
            ServiceBridge serviceBridge) {

        // The pool is sized min(members, maxThreads): 3 members with maxThreads 8 gives 3 threads.
        // Closing the executor at the end of the try block waits for the submitted tasks to
        // finish.
        try (ExecutorService executor = Executors.newFixedThreadPool(Math.min(members.size(), maxThreads))) {

            List<StopQueueTask> tasks = createStopQueueTasks(members, serviceBridge);
            // Tasks still running when the timeout in minutes expires are cancelled, and their get
            // throws CancellationException, which processStopQueueResults catches.
            List<Future<StopQueueResult>> results = executor.invokeAll(
                    tasks,
                    migrationConfiguration.executorTimeout(),
                    TimeUnit.MINUTES
            );

            return handleStopQueueResults(results);

        } catch (InterruptedException e) {
            // The interrupt flag is restored and an empty set is returned, so no member counts as
            // stopped and hadErrors is not set.
            Thread.currentThread().interrupt();
            log.error("Failed to stop queues, Interrupted.", e);
            return new HashSet<>();
        }

    }

    private List<StopQueueTask> createStopQueueTasks(
            Collection<MirrorMemberInfoWithRepo> members,
            ServiceBridge serviceBridge) {
        // Every task shares the same bridge instance, so the bridge is used from several threads
        // when maxThreads is above 1.
        return members.stream()
                .map(member -> new StopQueueTask(
                        serviceBridge,
                        member
                ))
                .toList();
    }

    private Set<MirrorMemberInfoWithRepo> handleStopQueueResults(List<Future<StopQueueResult>> results) {
        Set<MirrorMemberInfoWithRepo> successfulMembers = new HashSet<>();
        Set<MirrorMemberInfoWithRepo> failedMembers = new HashSet<>();

        // Processing fills both sets before logging reads them; logging also sets hadErrors.
        processStopQueueResults(results, successfulMembers, failedMembers);
        logStopQueueResults(successfulMembers, failedMembers);

        return successfulMembers;
    }

    private void processStopQueueResults(
            List<Future<StopQueueResult>> results,
            Set<MirrorMemberInfoWithRepo> successful,
            Set<MirrorMemberInfoWithRepo> failed) {
        // A task whose get throws lands in neither set, so it is not marked STOP_QUEUE_SUCCESS;
        // a failed or cancelled task sets hadErrors.
        results.forEach(result -> {
            try {
                StopQueueResult stopQueueResult = result.get();
                // Only a reported success advances the member's phase in the status service, so a
                // stateful rerun retries the failed members.
                if (stopQueueResult.isSuccess()) {
                    successful.add(stopQueueResult.mirrorMemberInfoWithRepo());
                    // Update migration phase to STOP_QUEUE_SUCCESS
                    migrationStatusService.updateMigrationPhase(
                            stopQueueResult.mirrorMemberInfoWithRepo(),
                            MigrationPhase.STOP_QUEUE_SUCCESS
                    );
                } else {
                    failed.add(stopQueueResult.mirrorMemberInfoWithRepo());
                    log.error("Failed to stop queue for repo: {}",
                            stopQueueResult.mirrorMemberInfoWithRepo().getLocalKey());
                }
            } catch (InterruptedException e) {
                // An interrupt restores the flag and logs, but does not set hadErrors; the loop
                // goes on to the remaining futures.
                Thread.currentThread().interrupt();
                log.error("Failed to get result from task", e);
            } catch (ExecutionException | CancellationException e) {
                hadErrors = true;
                log.error("Failed to get result from task", e);
            }
        });
    }

    private void logStopQueueResults(Set<MirrorMemberInfoWithRepo> successful,
                                     Set<MirrorMemberInfoWithRepo> failed) {
        // Sets hadErrors as a side effect, so a reported failure turns the final status into
        // MIGRATION_COMPLETED_WITH_ERRORS.
        if (!failed.isEmpty()) {
            hadErrors = true;
            log.error("Failed to stop queues for {} repos", failed.size());
        }
        log.info("Successfully stopped queues for {} repos", successful.size());
    }

    /**
     * Flattens the configs into one member set, migrates those the filter keeps, and returns this
     * run's successes plus the members that a stateful run skipped as already done.
     */
    protected Set<MirrorMemberInfoWithRepo> migrateQueues(
            Collection<FederatedConfigInfo> federatedConfigInfos,
            Long lastIdInSystem) {

        log.info("Starting queue migration...");

        // Get all members
        Set<MirrorMemberInfoWithRepo> allMembers =
                RepoUtils.getMirrorMemberInfoWithRepoSet(federatedConfigInfos);
        log.info("Total members before filter: {}", allMembers.size());

        // Filter members that should be processed
        Set<MirrorMemberInfoWithRepo> membersToProcess = filterMembersForMigration(allMembers);
        log.info("Members to process after filter: {}", membersToProcess.size());

        // Get previously successful members
        Set<MirrorMemberInfoWithRepo> previouslySuccessfulMembers =
                getPreviouslySuccessfulMembers(allMembers);
        log.info("Previously successful members: {}", previouslySuccessfulMembers.size());

        // Returns every member, not an empty set. In a stateful run where all members were already
        // done, they all count as successful; the early return also avoids a zero-size pool.
        if (membersToProcess.isEmpty()) {
            log.info("No queues to process.");
            return allMembers;
        }

        // Execute migration tasks
        return executeMigrationQueueTasks(
                membersToProcess,
                lastIdInSystem,
                previouslySuccessfulMembers);
    }

    private Set<MirrorMemberInfoWithRepo> filterMembersForMigration(
            Set<MirrorMemberInfoWithRepo> allMembers) {
        if (migrationConfiguration.statefulRun() && migrationStatusService.hasStatus()) {
            // Filters by RESET_QUEUE_SUCCESS, the phase recorded after a successful migration
            // below.
            Set<MirrorMemberInfoWithRepo> filteredMembers =
                    migrationStatusService.filterMembersByPhase(allMembers, MigrationPhase.RESET_QUEUE_SUCCESS);
            log.info("Stateful run: processing {}/{} members for queue migration",
                    filteredMembers.size(), allMembers.size());
            return filteredMembers;
        }
        return allMembers;
    }

    /**
     * Computes all members minus those the phase filter keeps: with 5 members and 2 kept for
     * processing, 3 count as previously successful. Outside a stateful run with a status, it
     * returns an empty set.
     */
    private Set<MirrorMemberInfoWithRepo> getPreviouslySuccessfulMembers(
            Set<MirrorMemberInfoWithRepo> allMembers) {
        if (migrationConfiguration.statefulRun() && migrationStatusService.hasStatus()) {
            Set<MirrorMemberInfoWithRepo> previouslySuccessful = new HashSet<>(allMembers);
            previouslySuccessful.removeAll(
                    migrationStatusService.filterMembersByPhase(allMembers, MigrationPhase.RESET_QUEUE_SUCCESS));
            return previouslySuccessful;
        }
        return new HashSet<>();
    }

    private Set<MirrorMemberInfoWithRepo> executeMigrationQueueTasks(
            Set<MirrorMemberInfoWithRepo> membersToProcess,
            Long lastIdInSystem,
            Set<MirrorMemberInfoWithRepo> previouslySuccessfulMembers) {

        // Sized the same way as the stop-queue pool, min(members, maxThreads).
        try (ExecutorService executor = Executors.newFixedThreadPool(Math.min(membersToProcess.size(), maxThreads))) {
            List<MigrateQueueTask> tasks = createMigrateQueueTasks(
                    membersToProcess,
                    lastIdInSystem
            );

            // Unlike stopQueues, there is no timeout here, so every migration task runs to
            // completion and no CancellationException can arise.
            List<Future<MigrateQueueResult>> futures = executor.invokeAll(tasks);
            return handleMigrationQueueResults(
                    futures,
                    previouslySuccessfulMembers);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Queue migration was interrupted.", e);
            return new HashSet<>();
        }
    }

    private Set<MirrorMemberInfoWithRepo> handleMigrationQueueResults(
            List<Future<MigrateQueueResult>> futures,
            Set<MirrorMemberInfoWithRepo> previouslySuccessfulMembers) {

        Set<MirrorMemberInfoWithRepo> successfulMembers = new HashSet<>();
        List<MirrorMemberInfoWithRepo> failedMembers = new ArrayList<>();

        processMigrationQueueResults(futures, successfulMembers, failedMembers);
        // Logging sets hadErrors when any member failed, before the earlier-run members are merged
        // in.
        logMigrationQueueResults(successfulMembers, failedMembers);
        // Earlier-run members are added only after logging, so the log counts this run alone while
        // the returned set also holds members that reached RESET_QUEUE_SUCCESS in an earlier
        // run.
        successfulMembers.addAll(previouslySuccessfulMembers);
        return successfulMembers;
    }

    private List<MigrateQueueTask> createMigrateQueueTasks(
            Set<MirrorMemberInfoWithRepo> allMembers,
            Long lastIdInSystem) {
        // Each task gets the plan, both bridges, the force flag and the shared status service.
        // isRtfsEnabled is called once per member, and every task receives the same
        // lastIdInSystem.
        return allMembers.stream()
                .map(member -> new MigrateQueueTask(
                        migrationConfiguration.migrationPlan(),
                        artifactoryBridge,
                        rtfsBridge,
                        isRtfsEnabled(),
                        member,
                        lastIdInSystem,
                        migrationConfiguration.force(),
                        migrationStatusService
                ))
                .toList();
    }

    private void processMigrationQueueResults(
            List<Future<MigrateQueueResult>> futures,
            Set<MirrorMemberInfoWithRepo> successfulMembers,
            List<MirrorMemberInfoWithRepo> failedMembers) {

        // A task whose get throws lands in neither list, so it is not marked RESET_QUEUE_SUCCESS;
        // a failed task sets hadErrors.
        for (Future<MigrateQueueResult> future : futures) {
            try {
                MigrateQueueResult result = future.get();
                // Only a reported success records RESET_QUEUE_SUCCESS, which is what keeps a
                // member out of the filter on a later stateful run.
                if (result.isSuccess()) {
                    successfulMembers.add(result.memberInfoWithRepo());
                    // Update migration phase to RESET_QUEUE_SUCCESS
                    migrationStatusService.updateMigrationPhase(
                            result.memberInfoWithRepo(),
                            MigrationPhase.RESET_QUEUE_SUCCESS
                    );
                } else {
                    failedMembers.add(result.memberInfoWithRepo());
                    log.error("Failed to process queue for {}: {}",
                            result.memberInfoWithRepo().getLocalKey(),
                            result.resultMessage());
                }
            } catch (InterruptedException e) {
                // The flag is restored without setting hadErrors, and the loop continues with the
                // remaining futures.
                Thread.currentThread().interrupt();
                log.error("Queue processing was interrupted", e);
            } catch (ExecutionException e) {
                hadErrors = true;
                // Logs the task's own exception, not the ExecutionException wrapper.
                log.error("Error during queue processing", e.getCause());
            }
        }
    }

    private void logMigrationQueueResults(
            Set<MirrorMemberInfoWithRepo> successfulMembers,
            List<MirrorMemberInfoWithRepo> failedMembers) {

        // Like logStopQueueResults, this logging step also sets hadErrors.
        if (!failedMembers.isEmpty()) {
            hadErrors = true;
            log.error("Failed to process queue for {} members", failedMembers.size());
        }
        log.info("Successfully processed queue for {} members", successfulMembers.size());
    }

    /**
     * Any exception from the status call is caught and logged, so startMigration still logs the
     * duration and persists the status afterwards.
     */
    private void setMigrationStatusToCompleted() {
        try {
            if (hadErrors) {
                log.warn("Migration completed with errors. Setting migration status to MIGRATION_COMPLETED_WITH_ERRORS.");
                artifactoryBridge.changeMigrationStatus("MIGRATION_COMPLETED_WITH_ERRORS");
            } else {
                log.info("Setting migration status to MIGRATION_COMPLETED");
                artifactoryBridge.changeMigrationStatus("MIGRATION_COMPLETED");
            }
        } catch (Exception e) {
            log.error("Failed to set migration status to MIGRATION_COMPLETED", e);
        }
    }

    /**
     * Maps a member queue state to a MemberStateStatus name: STOPPED is reported as
     * IMPORT_IN_PROGRESS, and both ERROR and DISABLED_BY_SYSTEM become ERROR_GENERIC.
     */
    public static String getStatusFromState(MemberQueueState state) {
        return switch (state) {
            case HEALTHY -> MemberStateStatus.HEALTHY.name();
            case PENDING_FS -> MemberStateStatus.PENDING_FS.name();
            case STOPPED -> MemberStateStatus.IMPORT_IN_PROGRESS.name();
            case ERROR, DISABLED_BY_SYSTEM -> MemberStateStatus.ERROR_GENERIC.name();
            // A null state is reported the same as PENDING_FS; without this case the switch would
            // throw NullPointerException.
            case null -> MemberStateStatus.PENDING_FS.name();
        };
    }
}
