/*
 * Drives a federated-repository migration through a fixed sequence. The constructor derives the
 * Artifactory and RTFS base URLs and builds one HTTP client that both bridges share.
 * startMigration sets the RTFS flag, runs the subclass-defined config and events phases, reports a
 * final status, and for stateful runs persists per-member progress. Subclasses call stopQueues and
 * migrateQueues from their phases. Both hand members to tasks on a bounded thread pool, record
 * each success as a migration phase, and set the shared hadErrors flag that decides which final
 * status is reported.
 */
package org.jalrenor.rtfs.migrations;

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
import org.jalrenor.rtfs.dto.migration.MigrationPhase;
import org.jalrenor.rtfs.exceptions.MigrationException;
import org.jalrenor.rtfs.migrations.status.MigrationStatusService;
import org.jalrenor.rtfs.migrations.status.MigrationStatusServiceImpl;
import org.jalrenor.rtfs.network.ArtifactoryBridge;
import org.jalrenor.rtfs.network.ArtifactoryBridgeImpl;
import org.jalrenor.rtfs.network.HttpClient;
import org.jalrenor.rtfs.network.HttpClientImpl;
import org.jalrenor.rtfs.network.RtfsBridge;
import org.jalrenor.rtfs.network.RtfsBridgeImpl;
import org.jalrenor.rtfs.network.ServiceBridge;
import org.jalrenor.rtfs.records.MigrateQueueResult;
import org.jalrenor.rtfs.records.MigrationConfiguration;
import org.jalrenor.rtfs.records.MigrationPlan;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;
import org.jalrenor.rtfs.records.StopQueueResult;
import org.jalrenor.rtfs.tasks.MigrateQueueTask;
import org.jalrenor.rtfs.tasks.StopQueueTask;
import org.jalrenor.rtfs.utils.RepoUtils;

@Slf4j
public abstract class MigrationBase {
    protected final MigrationStatusService migrationStatusService;
    protected final MigrationPlan migrationPlan;
    /**
     * Passed unchanged to every MigrateQueueTask.
     */
    final boolean force;
    protected int importBatchesSize;
    Supplier<String> accessTokenSupplier;
    String accessToken;
    String rtUrl;
    protected String rtfsUrl;
    protected final ArtifactoryBridge artifactoryBridge;
    protected final RtfsBridge rtfsBridge;
    /**
     * Equals executorThreads in parallel mode and 1 otherwise, so a non-parallel run handles
     * members one at a time.
     */
    private final int maxThreads;
    /**
     * In minutes; it applies only to the stop-queue invokeAll, while queue migration waits with no
     * limit.
     */
    private final long timeoutMin;
    protected final boolean statefulRun;
    /**
     * Written by the result handlers and read once by setMigrationStatusToCompleted; nothing
     * resets it, so once true it stays true for this instance.
     */
    protected boolean hadErrors = false;

    protected MigrationBase(MigrationConfiguration migrationConfiguration) {
        migrationPlan = migrationConfiguration.migrationPlan();
        force = migrationConfiguration.force();
        maxThreads = migrationConfiguration.parallelMode() ? migrationConfiguration.executorThreads() : 1;
        timeoutMin = migrationConfiguration.executorTimeout();
        statefulRun = migrationConfiguration.statefulRun();

        // Must run first, because it assigns accessTokenSupplier, rtUrl and rtfsUrl, which the
        // client and bridges built below read.
        retrieveAccessToken(
                migrationConfiguration.platformUrl(),
                migrationConfiguration.accessTokenSupplier(),
                migrationConfiguration.importBatchesSize(),
                migrationConfiguration.rtfsLegacyContextPathMode());

        // The supplier is passed along with a fresh get(), so the supplier is called a second time
        // here.
        HttpClient client = new HttpClientImpl(
                accessTokenSupplier,
                accessTokenSupplier.get(),
                migrationConfiguration.httpClientConfiguration()
        );
        // With a base of X the endpoint becomes X/artifactory/api/federation.
        artifactoryBridge = new ArtifactoryBridgeImpl(client, rtUrl + "/api/federation");
        // Built after artifactoryBridge because the status service is given that bridge.
        migrationStatusService = new MigrationStatusServiceImpl(artifactoryBridge, statefulRun);
        rtfsBridge = new RtfsBridgeImpl(client, rtfsUrl);
        
        if (statefulRun) {
            log.info("Stateful run enabled - will continue for each member from it's last successful phase");
        }
    }

    /**
     * Besides caching the token, it derives both service URLs and stores the batch size. Example:
     * a platform URL of X/artifactory/ gives rtUrl X/artifactory, and rtfsUrl X/rtfs or, in legacy
     * mode, X/artifactory/service/rtfs.
     */
    private void retrieveAccessToken(String platformUrl, Supplier<String> accessTokenSupplier, int importBatchesSize, boolean rtfsLegacyContextPathMode) {
        String parsedPlatformUrl = parsePlatformUrl(platformUrl);
        this.rtUrl = "%s/artifactory".formatted(parsedPlatformUrl);
        this.rtfsUrl = parseRtfsUrl(parsedPlatformUrl, rtfsLegacyContextPathMode);
        this.accessTokenSupplier = accessTokenSupplier;
        this.accessToken =  accessTokenSupplier.get();
        this.importBatchesSize = importBatchesSize;
    }

    /**
     * Strips at most one trailing slash, then at most one trailing /artifactory. X/artifactory/
     * becomes X, while X// only becomes X/.
     */
    private String parsePlatformUrl(String platformUrl) {
        String parsedUrl = platformUrl;

        if (platformUrl.endsWith("/")) {
            parsedUrl = platformUrl.substring(0, platformUrl.length() - 1);
        }

        if (parsedUrl.endsWith("/artifactory")) {
            parsedUrl = parsedUrl.substring(0, parsedUrl.length() - "/artifactory".length());
        }

        return parsedUrl;
    }

    private String parseRtfsUrl(String platformUrl, boolean isLegacyContextPathMode) {
        return platformUrl + (isLegacyContextPathMode ? "/artifactory/service/rtfs" : "/rtfs");
    }

    /**
     * Read by startMigration and again for every MigrateQueueTask that createMigrateQueueTasks
     * builds.
     */
    protected abstract boolean isRtfsEnabled();

    /**
     * The set returned here is the input to waitForEventsPhase.
     */
    protected abstract Set<FederatedConfigInfo> configPhase();

    protected abstract Set<MirrorMemberInfoWithRepo> waitForEventsPhase(Collection<FederatedConfigInfo> federatedConfigInfos);

    private void verifyConnectionToRTFS() throws MigrationException{
        String url = rtfsUrl;
        url = "%s%s".formatted(url, "/ping");
        try {
            log.info("Verifying connection to RTFS at: {}", url);
            rtfsBridge.pingRTFS(url);
            log.info("Successfully verified connection to RTFS.");
        } catch (Exception e) {
            String errorMsg = "Connection to RTFS at " + url + " could not be established. This may be due to RTFS not being enabled or a failure in the network pre-configuration. Please check your settings to ensure RTFS is properly configured and enabled.";
            log.error(errorMsg, e);
            throw new MigrationException(errorMsg, e);
        }
    }

    public void startMigration() throws MigrationException {
        // Captured up front so the final log can report the total duration in seconds.
        Instant now = Instant.now();
        log.info("Starting migration for: {} at {}", rtUrl, now.toEpochMilli());

        // Sent before any phase runs, so the federation side knows the RTFS mode before queues are
        // touched.
        artifactoryBridge.enableRTFS(isRtfsEnabled());

        // The phases run in order because the events phase works only on the configs that
        // succeeded here.
        Set<FederatedConfigInfo> successfulConfigs = configPhase();
        log.info("Config phase completed with {} successful repos", successfulConfigs.size());

        Set<MirrorMemberInfoWithRepo> fullySuccessfulRepos = waitForEventsPhase(successfulConfigs);
        log.info("Events phase completed with {} fully successful repos", fullySuccessfulRepos.size());

        // Only the RT_TO_RTFS plan reports a final status, so only there does hadErrors reach the
        // remote side.
        if (migrationPlan == MigrationPlan.RT_TO_RTFS) {
            setMigrationStatusToCompleted();
        }

        Duration between = Duration.between(now, Instant.now());
        log.info("Done migration for {} in {} seconds", rtUrl, between.toSeconds());
        
        // Persist status for stateful runs at the very end
        if (statefulRun) {
            log.info("Stateful run is enabled, persisting migration status.");
            migrationStatusService.persistMigrationStatus();
        }
    }

    /**
     * Returns only the members whose queues were stopped. With nothing to process it returns
     * before building an executor, because a fixed pool of zero threads would throw
     * IllegalArgumentException.
     */
    protected Set<MirrorMemberInfoWithRepo> stopQueues(Collection<MirrorMemberInfoWithRepo> mirrorMemberInfoWithRepos) {
        log.info("Starting stop queues process...");

        Collection<MirrorMemberInfoWithRepo> membersToProcess = filterMembersForStopping(mirrorMemberInfoWithRepos);
        if (membersToProcess.isEmpty()) {
            log.info("No queues to stop.");
            return new HashSet<>();
        }

        ServiceBridge serviceBridge = determineServiceBridge();
        return executeStopQueueTasks(membersToProcess, serviceBridge);
    }

    private Collection<MirrorMemberInfoWithRepo> filterMembersForStopping(Collection<MirrorMemberInfoWithRepo> members) {
        // Filtering happens only when the run is stateful and a saved status exists; otherwise
        // every member is processed again.
        if (statefulRun && migrationStatusService.hasStatus()) {
            Collection<MirrorMemberInfoWithRepo> filteredMembers = migrationStatusService.filterMembersByPhase(members, MigrationPhase.STOP_QUEUE_SUCCESS);
            log.info("Stateful run: processing {}/{} members for stopping queues", filteredMembers.size(), members.size());
            return filteredMembers;
        }
        return members;
    }

    private ServiceBridge determineServiceBridge() {
        // RT_TO_RTFS stops queues on the Artifactory side; any other plan stops them through RTFS.
        return migrationPlan.equals(MigrationPlan.RT_TO_RTFS) ? artifactoryBridge : rtfsBridge;
    }

    private Set<MirrorMemberInfoWithRepo> executeStopQueueTasks(Collection<MirrorMemberInfoWithRepo> members, ServiceBridge serviceBridge) {
        // The pool size is the smaller of the member count and maxThreads, e.g. 3 members with 8
        // threads gives 3. Closing the executor at the end of the try waits for submitted tasks.
        try (ExecutorService executor = Executors.newFixedThreadPool(Math.min(members.size(), maxThreads))) {
            List<StopQueueTask> tasks = createStopQueueTasks(members, serviceBridge);
            // Tasks still unfinished when timeoutMin runs out are cancelled, and their futures
            // then throw CancellationException in processStopQueueResults.
            List<Future<StopQueueResult>> results = executor.invokeAll(tasks, timeoutMin, TimeUnit.MINUTES);
            return handleStopQueueResults(results);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and treats every member as not stopped by returning an
            // empty set.
            Thread.currentThread().interrupt();
            log.error("Failed to stop queues, Interrupted.", e);
            return new HashSet<>();
        }
    }

    private List<StopQueueTask> createStopQueueTasks(Collection<MirrorMemberInfoWithRepo> members, ServiceBridge serviceBridge) {
        return members.stream()
                .map(member -> new StopQueueTask(serviceBridge, member))
                .toList();
    }

    private Set<MirrorMemberInfoWithRepo> handleStopQueueResults(List<Future<StopQueueResult>> results) {
        Set<MirrorMemberInfoWithRepo> successfulMembers = new HashSet<>();
        Set<MirrorMemberInfoWithRepo> failedMembers = new HashSet<>();
        processStopQueueResults(results, successfulMembers, failedMembers);

        logStopQueueResults(successfulMembers, failedMembers);
        return successfulMembers;
    }


    /**
     * A member lands in the successful or failed set only if its future yields a result. On
     * ExecutionException or cancellation the member is in neither set, so hadErrors is set
     * directly.
     */
    private void processStopQueueResults(List<Future<StopQueueResult>> results, Set<MirrorMemberInfoWithRepo> successful, Set<MirrorMemberInfoWithRepo> failed) {
        results.forEach(result -> {
            try {
                StopQueueResult stopQueueResult = result.get();
                if (stopQueueResult.isSuccess()) {
                    successful.add(stopQueueResult.mirrorMemberInfoWithRepo());
                    // Recorded per member so that a later stateful run can skip members that
                    // already reached this phase.
                    migrationStatusService.updateMigrationPhase(stopQueueResult.mirrorMemberInfoWithRepo(), MigrationPhase.STOP_QUEUE_SUCCESS);
                } else {
                    failed.add(stopQueueResult.mirrorMemberInfoWithRepo());
                    log.error("Failed to stop queue for repo: {}", stopQueueResult.mirrorMemberInfoWithRepo().getLocalKey());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("Failed to get result from task", e);
            } catch (ExecutionException e) {
                hadErrors = true;
                log.error("Failed to get result from task", e);
            } catch (CancellationException e) {
                hadErrors = true;
                log.error("Stop queue task was cancelled after the executor timeout", e);
            }
        });
    }

    private void logStopQueueResults(Set<MirrorMemberInfoWithRepo> successful, Set<MirrorMemberInfoWithRepo> failed) {
        if (!failed.isEmpty()) {
            // Failed results raise hadErrors here rather than in processStopQueueResults.
            hadErrors = true;
            log.error("Failed to stop queues for {} repos", failed.size());
        }
        log.info("Successfully stopped queues for {} repos", successful.size());
    }

    protected Set<MirrorMemberInfoWithRepo> migrateQueues(Collection<FederatedConfigInfo> federatedConfigInfos, Long lastIdInSystem) {
        log.info("Starting queue migration...");

        // Flattens the configs into one set of members; the same set is returned unchanged when
        // nothing needs processing.
        Set<MirrorMemberInfoWithRepo> allMembers = RepoUtils.getMirrorMemberInfoWithRepoSet(federatedConfigInfos);
        log.info("Total members before filter: {}", allMembers.size());

        Set<MirrorMemberInfoWithRepo> membersToProcess = filterMembersForMigration(allMembers);
        log.info("Members to process after filter: {}", membersToProcess.size());
        Set<MirrorMemberInfoWithRepo> previouslySuccessfulMembers = getPreviouslySuccessfulMembers(allMembers);
        log.info("Previously successful members: {}", previouslySuccessfulMembers.size());

        // With nothing left to migrate, every member counts as successful, and no executor is
        // created, which also avoids a zero-sized pool.
        if (membersToProcess.isEmpty()) {
            log.info("No queues to process.");
            return allMembers;
        }
        return executeMigrationQueueTasks(membersToProcess, lastIdInSystem, previouslySuccessfulMembers);
    }

    private Set<MirrorMemberInfoWithRepo> filterMembersForMigration(Set<MirrorMemberInfoWithRepo> allMembers) {
        if (statefulRun && migrationStatusService.hasStatus()) {
            Set<MirrorMemberInfoWithRepo> filteredMembers = migrationStatusService.filterMembersByPhase(allMembers, MigrationPhase.RESET_QUEUE_SUCCESS);
            log.info("Stateful run: processing {}/{} members for queue migration", filteredMembers.size(), allMembers.size());
            return filteredMembers;
        }
        return allMembers;
    }

    private Set<MirrorMemberInfoWithRepo> getPreviouslySuccessfulMembers(Set<MirrorMemberInfoWithRepo> allMembers) {
        if (statefulRun && migrationStatusService.hasStatus()) {
            // Everything that filterMembersByPhase does not return counts as done. Example: 10
            // members, 4 returned by the filter, so 4 are migrated now and the other 6 are added
            // back to the result.
            Set<MirrorMemberInfoWithRepo> previouslySuccessful = new HashSet<>(allMembers);
            previouslySuccessful.removeAll(migrationStatusService.filterMembersByPhase(allMembers, MigrationPhase.RESET_QUEUE_SUCCESS));
            return previouslySuccessful;
        }
        return new HashSet<>();
    }

    private Set<MirrorMemberInfoWithRepo> executeMigrationQueueTasks(Set<MirrorMemberInfoWithRepo> membersToProcess, Long lastIdInSystem, Set<MirrorMemberInfoWithRepo> previouslySuccessfulMembers) {
        // Same pool sizing as for stop queues. Here invokeAll has no timeout, so the call waits
        // for every task.
        try (ExecutorService executor = Executors.newFixedThreadPool(Math.min(membersToProcess.size(), maxThreads))) {
            List<MigrateQueueTask> tasks = createMigrateQueueTasks(membersToProcess, lastIdInSystem);
            List<Future<MigrateQueueResult>> futures = executor.invokeAll(tasks);
            return handleMigrationQueueResults(futures, previouslySuccessfulMembers);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Queue migration was interrupted.", e);
            return new HashSet<>();
        }
    }

    private Set<MirrorMemberInfoWithRepo> handleMigrationQueueResults(List<Future<MigrateQueueResult>> futures, Set<MirrorMemberInfoWithRepo> previouslySuccessfulMembers) {
        Set<MirrorMemberInfoWithRepo> successfulMembers = new HashSet<>();
        List<MirrorMemberInfoWithRepo> failedMembers = new ArrayList<>();
        processMigrationQueueResults(futures, successfulMembers, failedMembers);
        logMigrationQueueResults(successfulMembers, failedMembers);
        // Added only after logging, so the logged count covers this run alone while callers get
        // all successes.
        successfulMembers.addAll(previouslySuccessfulMembers);
        return successfulMembers;
    }

    private List<MigrateQueueTask> createMigrateQueueTasks(Set<MirrorMemberInfoWithRepo> allMembers, Long lastIdInSystem) {
        return allMembers.stream()
                .map(member -> new MigrateQueueTask(migrationPlan, artifactoryBridge, rtfsBridge, isRtfsEnabled(), member, lastIdInSystem, force, migrationStatusService))
                .toList();
    }

    private void processMigrationQueueResults(List<Future<MigrateQueueResult>> futures, Set<MirrorMemberInfoWithRepo> successfulMembers, List<MirrorMemberInfoWithRepo> failedMembers) {
        for (Future<MigrateQueueResult> future : futures) {
            try {
                MigrateQueueResult result = future.get();
                if (result.isSuccess()) {
                    successfulMembers.add(result.memberInfoWithRepo());
                    // The RESET_QUEUE_SUCCESS phase saved here is what filterMembersForMigration
                    // and getPreviouslySuccessfulMembers check on a later stateful run.
                    migrationStatusService.updateMigrationPhase(result.memberInfoWithRepo(), MigrationPhase.RESET_QUEUE_SUCCESS);
                } else {
                    failedMembers.add(result.memberInfoWithRepo());
                    log.error("Failed to process queue for {}: {}", result.memberInfoWithRepo().getLocalKey(), result.resultMessage());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("Queue processing was interrupted", e);
            } catch (ExecutionException e) {
                // Logs only the cause. That member is in neither list, so hadErrors is set
                // here.
                hadErrors = true;
                log.error("Error during queue processing", e.getCause());
            }
        }
    }

    private void logMigrationQueueResults(Set<MirrorMemberInfoWithRepo> successfulMembers, List<MirrorMemberInfoWithRepo> failedMembers) {
        if (!failedMembers.isEmpty()) {
            // Members whose tasks returned a failed result raise hadErrors here.
            hadErrors = true;
            log.error("Failed to process queue for {} members", failedMembers.size());
        }
        log.info("Successfully processed queue for {} members", successfulMembers.size());
    }

    private void setMigrationStatusToCompleted() {
        // Catches every exception so that a failed status update cannot stop startMigration from
        // logging the duration and persisting the stateful status.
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
     * Maps a queue state to the status string reported for it: null counts as PENDING_FS, ERROR
     * becomes ERROR_GENERIC, STOPPED becomes IMPORT_IN_PROGRESS, and the other states keep their
     * own names. Because the switch expression has no default, adding a constant to
     * MemberQueueState breaks compilation until it is mapped here.
     */
    public static String getStatusFromState(MemberQueueState state) {
        if (state == null) {
            return MemberQueueState.PENDING_FS.name();
        }
        
        return switch (state) {
            case HEALTHY -> MemberQueueState.HEALTHY.name();
            case ERROR -> "ERROR_GENERIC";
            case PENDING_FS -> MemberQueueState.PENDING_FS.name();
            case STOPPED -> "IMPORT_IN_PROGRESS";
            case DISABLED_BY_SYSTEM -> MemberQueueState.DISABLED_BY_SYSTEM.name();
        };
    }
}
