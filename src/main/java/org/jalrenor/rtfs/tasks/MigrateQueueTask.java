/*
 * Migrates one mirror member's replication queue between Artifactory and RTFS according to the
 * migration plan, as a Callable that returns a MigrateQueueResult. call() returns early for
 * members already STOPPED. Disabled members, or members in PENDING_FS or ERROR, go straight to
 * migrateQueue. Enabled healthy members first poll the remaining event count once a second, for up
 * to 20 minutes. migrateQueue then either resets the Artifactory queue or sets the RTFS queue
 * status before stopping Artifactory's queue, and records each migration phase through
 * MigrationStatusService.
 */
package org.jalrenor.rtfs.tasks;

import static org.jalrenor.rtfs.dto.member.MemberQueueState.ERROR;
import static org.jalrenor.rtfs.dto.member.MemberQueueState.PENDING_FS;
import static org.jalrenor.rtfs.dto.member.MemberQueueState.STOPPED;
import static org.jalrenor.rtfs.dto.migration.MigrationPhase.QUEUE_REMAINING_SUCCESS;
import static org.jalrenor.rtfs.dto.migration.MigrationPhase.RESET_QUEUE_SUCCESS;
import static org.jalrenor.rtfs.dto.migration.MigrationPhase.START_QUEUE_SUCCESS;
import static org.jalrenor.rtfs.records.MigrationPlan.RTFS_TO_RT;
import static org.jalrenor.rtfs.records.MigrationPlan.RT_TO_RTFS;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.dto.queue.QueuePosition;
import org.jalrenor.rtfs.exceptions.ArtifactoryBridgeException;
import org.jalrenor.rtfs.exceptions.MigrateQueueException;
import org.jalrenor.rtfs.exceptions.RtfsBridgeException;
import org.jalrenor.rtfs.exceptions.ServiceBridgeException;
import org.jalrenor.rtfs.migrations.status.MigrationStatusService;
import org.jalrenor.rtfs.network.ArtifactoryBridge;
import org.jalrenor.rtfs.network.RtfsBridge;
import org.jalrenor.rtfs.network.ServiceBridge;
import org.jalrenor.rtfs.records.ConciseMember;
import org.jalrenor.rtfs.records.MigrateQueueResult;
import org.jalrenor.rtfs.records.MigrationPlan;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;

@Slf4j
@RequiredArgsConstructor
public class MigrateQueueTask implements Callable<MigrateQueueResult> {

    private final MigrationPlan migrationPlan;
    private final ArtifactoryBridge artifactoryBridge;
    private final RtfsBridge rtfsBridge;
    /**
     * Passed back to enableRTFS when an RTFS call fails during migration.
     */
    private final boolean isRtfsEnabled;
    private final MirrorMemberInfoWithRepo member;
    /**
     * Becomes part of the QueuePosition used to ask how many events remain.
     */
    private final Long lastIdInSystem;
    /**
     * When set, the drain wait ends at the first poll, and for RTFS_TO_RT the queue reset time
     * moves two hours earlier.
     */
    private final boolean force;
    private final MigrationStatusService migrationStatusService;

    private static final int DRAIN_EVENTS_TIMEOUT_MIN = 20; // 20 Minutes

    @Override
    public MigrateQueueResult call() {
        String localKey = member.getLocalKey();
        String remoteUrl = member.getRemoteUrl();

        try {
            log.debug("Processing member: {} for repo: {}", member.getRemoteUrlWithRepoKey(), localKey);

            // A stopped member is recorded as RESET_QUEUE_SUCCESS without contacting either
            // service.
            if (STOPPED.equals(member.getMemberQueueState())) {
                log.debug("Skipping already stopped queue for: {} - {}", remoteUrl, localKey);
                migrationStatusService.updateMigrationPhase(member, RESET_QUEUE_SUCCESS);
                return new MigrateQueueResult(member, true, "Already stopped");
            }

            // These members skip the drain wait and are migrated immediately.
            if (!member.isEnabled() || notHealthyState(member.getMemberQueueState())) {
                return processDisabledOrNonHealthyMember();
            }

            return processEnabledHealthyMember();

        } catch (MigrateQueueException e) {
            log.error("Error processing queue for {}: {}", localKey, e.getMessage(), e);
            return new MigrateQueueResult(member, false, e.getMessage());
        }
    }

    private MigrateQueueResult processDisabledOrNonHealthyMember() throws MigrateQueueException {
        Instant memberStart = Instant.now();
        String localKey = member.getLocalKey();

        log.debug("Processing disabled/unhealthy member {} (enabled: {}, state: {})",
                localKey, member.isEnabled(), member.getMemberQueueState());

        return migrateQueue(memberStart);
    }

    private MigrateQueueResult processEnabledHealthyMember() throws MigrateQueueException {
        try {
            Instant memberStart = Instant.now();
            QueuePosition queuePosition = new QueuePosition(member.getRemoteUrl(),
                    member.getRemoteKey(), member.getLocalKey(), lastIdInSystem);
            // Remaining events are counted on Artifactory for RT_TO_RTFS and on RTFS for any other
            // plan.
            ServiceBridge serviceBridge = migrationPlan.equals(RT_TO_RTFS) ? artifactoryBridge : rtfsBridge;

            // Periodically check queue state and proceed when no further events are
            // pending or if
            // we hit the timeout.
            while (Duration.between(memberStart, Instant.now()).toMinutes() < DRAIN_EVENTS_TIMEOUT_MIN) {
                // toMinutes truncates, so polling goes on until 20 whole minutes have passed,
                // about 1200 checks at one per second.
                Long remainingEvents = serviceBridge.queueRemaining(queuePosition);
                log.debug("Member {}/{} has {} remaining events", member.getLocalKey(),
                        member.getRemoteUrlWithRepoKey(), remainingEvents);

                // Queue is drained, or stopping is forced
                if (remainingEvents == 0 || force) {
                    // This phase is recorded before migrating, so it stays recorded even if
                    // migrateQueue then throws.
                    migrationStatusService.updateMigrationPhase(member, QUEUE_REMAINING_SUCCESS);
                    return migrateQueue(memberStart);
                }

                log.debug("Waiting for {} remaining events to be processed", remainingEvents);
                Thread.sleep(1000); // Wait 1 second before checking again
            }
            // Reached only when the timeout expires with events still pending and force off.
            return new MigrateQueueResult(member, false,
                    "Queue has remaining events and force is not enabled, waited for 20 minutes");

        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // executor still sees it.
            Thread.currentThread().interrupt();
            log.warn("Thread interrupted while waiting for events to be processed");
            return new MigrateQueueResult(member, false, "Thread interrupted");
        } catch (ServiceBridgeException e) {
            // Failures from queueRemaining become a failed result; exceptions from migrateQueue
            // propagate to call().
            return new MigrateQueueResult(member, false, e.getMessage());
        }
    }

    private MigrateQueueResult migrateQueue(Instant memberStart) throws MigrateQueueException {
        // convert to a concise member
        ConciseMember conciseMember = member.getConciseMember();

        try {
            MemberQueueState state = member.getMemberQueueState();
            // The default reset point is the current time.
            long timeToReset = System.currentTimeMillis();
            if (migrationPlan.equals(RTFS_TO_RT)) {
                // Forced example: a current time of T epoch millis gives a reset time of T minus
                // 7,200,000.
                timeToReset = force ? Instant.now().minus(2, ChronoUnit.HOURS).toEpochMilli() : timeToReset;
                // The reset carries the member's own queue state.
                artifactoryBridge.resetQueue(conciseMember, timeToReset, state);
            } else {
                // The RTFS queue takes the member's state first; if this throws, the Artifactory
                // queue is left untouched.
                rtfsBridge.setQueueStatus(conciseMember, state);
                migrationStatusService.updateMigrationPhase(member, START_QUEUE_SUCCESS);
                // Artifactory's queue is stopped only after RTFS accepted the state and
                // START_QUEUE_SUCCESS was recorded.
                artifactoryBridge.resetQueue(conciseMember, timeToReset, STOPPED);
            }

            // Both plan branches end here on success.
            migrationStatusService.updateMigrationPhase(member, RESET_QUEUE_SUCCESS);
            log.debug("Processed member in {} ms", Duration.between(memberStart, Instant.now()).toMillis());
            return new MigrateQueueResult(member, true, "Queue processed successfully");
        } catch (RtfsBridgeException e) {
            // Before rethrowing, enableRTFS is called with the configured flag; if that call also
            // fails, its exception is thrown instead of the original one.
            String errorMessage = "Failed to start queue for %s - %s: %s"
                    .formatted(conciseMember.remoteUrl(), conciseMember.localRepoKey(), e.getMessage());
            log.error(errorMessage, e);
            log.warn("trying to enable RTFS again");
            try {
                artifactoryBridge.enableRTFS(isRtfsEnabled);
            } catch (ArtifactoryBridgeException ex) {
                throw new MigrateQueueException(ex.getMessage(), ex);
            }
            throw new MigrateQueueException(e.getMessage(), e);
        } catch (ArtifactoryBridgeException e) {
            // Artifactory failures are wrapped without any recovery step.
            throw new MigrateQueueException(e.getMessage(), e);
        }
    }

    /**
     * Only PENDING_FS and ERROR count as unhealthy; every other state, including null, gives
     * false.
     */
    private boolean notHealthyState(MemberQueueState state) {
        return PENDING_FS.equals(state) || ERROR.equals(state);
    }

}
