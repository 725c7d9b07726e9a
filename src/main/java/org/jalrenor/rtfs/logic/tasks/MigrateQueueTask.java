/*
 * Switches one mirror member's event queue between the two services named by the migration plan,
 * returning a success or failure result rather than throwing for expected errors. A stopped member
 * is recorded as done at once. A disabled member, or one in PENDING_FS or ERROR state, goes
 * straight to the queue switch. Any other member first waits, polling once a second for up to 20
 * minutes, until its source queue reports zero remaining events or force is set. Each completed
 * step is reported to migrationStatusService so a stateful rerun can skip it.
 */
package org.jalrenor.rtfs.logic.tasks;

import static org.jalrenor.rtfs.dto.member.MemberQueueState.ERROR;
import static org.jalrenor.rtfs.dto.member.MemberQueueState.PENDING_FS;
import static org.jalrenor.rtfs.dto.member.MemberQueueState.STOPPED;
import static org.jalrenor.rtfs.dto.migration.MigrationPhase.QUEUE_REMAINING_SUCCESS;
import static org.jalrenor.rtfs.dto.migration.MigrationPhase.RESET_QUEUE_SUCCESS;
import static org.jalrenor.rtfs.dto.migration.MigrationPhase.START_QUEUE_SUCCESS;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.dto.queue.QueuePosition;
import org.jalrenor.rtfs.exceptions.migration.MigrateQueueException;
import org.jalrenor.rtfs.exceptions.network.ArtifactoryBridgeException;
import org.jalrenor.rtfs.exceptions.network.RtfsBridgeException;
import org.jalrenor.rtfs.exceptions.network.ServiceBridgeException;
import org.jalrenor.rtfs.logic.network.ArtifactoryBridge;
import org.jalrenor.rtfs.logic.network.RtfsBridge;
import org.jalrenor.rtfs.logic.network.ServiceBridge;
import org.jalrenor.rtfs.logic.status.MigrationStatusService;
import org.jalrenor.rtfs.records.ConciseMember;
import org.jalrenor.rtfs.records.MigrateQueueResult;
import org.jalrenor.rtfs.records.MigrationPlan;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;

/**
 * Lombok builds the constructor from the instance fields in declaration order, so reordering them
 * changes the argument order callers rely on; the static timeout is not part of it.
 */
@AllArgsConstructor
@Slf4j
public class MigrateQueueTask implements Callable<MigrateQueueResult> {

    private final MigrationPlan migrationPlan;
    private final ArtifactoryBridge artifactoryBridge;
    private final RtfsBridge rtfsBridge;
    private final boolean isRtfsEnabled;
    private final MirrorMemberInfoWithRepo member;
    private final Long lastIdInSystem;
    /**
     * When true, the drain loop stops after its first poll whatever the count, and under
     * RTFS_TO_RT the reset time is moved two hours back.
     */
    private final boolean force;
    private final MigrationStatusService migrationStatusService;

    /**
     * Measured from memberStart; Duration.toMinutes truncates, so polling continues until 20 whole
     * minutes have passed.
     */
    private static final int DRAIN_EVENTS_TIMEOUT_MIN = 20;

    @Override
    public MigrateQueueResult call() {
        String localKey = member.getLocalKey();
        String remoteUrl = member.getRemoteUrl();
        try {
            log.debug("Processing member: {} for repo: {}", member.getRemoteUrlWithRepoKey(), localKey);
            // A member without a queue state counts as PENDING_FS, which sends it down the
            // no-drain path below.
            MemberQueueState state = member.getMemberQueueState() == null ? PENDING_FS : member.getMemberQueueState();
            // A stopped queue needs no work, but it is still recorded at the final phase so later
            // stateful filtering treats it as done.
            if (STOPPED.equals(state)) {
                log.debug("Skipping already stopped queue for: {} - {}", remoteUrl, localKey);

                // Update the migration status for the member
                migrationStatusService.updateMigrationPhase(member, RESET_QUEUE_SUCCESS);

                return new MigrateQueueResult(member, true, "Already stopped");
            }
            if (!member.isEnabled() || notHealthyState(state)) {
                return processDisabledOrNonHealthyMember();
            }

            return processEnabledHealthyMember();

        } catch (MigrateQueueException e) {
            // Only MigrateQueueException becomes a failure result here; other runtime exceptions
            // propagate to whoever runs the task.
            log.error("Error processing queue for {}: {}", localKey, e.getMessage(), e);
            return new MigrateQueueResult(member, false, e.getMessage());
        }
    }

    /**
     * Skips the drain wait, so events still in the source queue are not waited for before the
     * switch.
     */
    private MigrateQueueResult processDisabledOrNonHealthyMember() throws MigrateQueueException {
        Instant memberStart = Instant.now();
        String localKey = member.getLocalKey();

        log.debug("Processing disabled/unhealthy member {} (enabled: {}, state: {})",
                localKey, member.isEnabled(), member.getMemberQueueState());

        // Go straight to reset queue, skipping draining
        return migrateQueue(memberStart);
    }

    private MigrateQueueResult processEnabledHealthyMember() throws MigrateQueueException {
        try {
            Instant memberStart = Instant.now();
            QueuePosition queuePosition = new QueuePosition(
                    member.getRemoteUrl(), member.getRemoteKey(), member.getLocalKey(), lastIdInSystem
            );

            // Under RT_TO_RTFS the source queue is polled through artifactoryBridge; every other
            // plan polls rtfsBridge.
            ServiceBridge serviceBridge =
                    migrationPlan.equals(MigrationPlan.RT_TO_RTFS) ? artifactoryBridge : rtfsBridge;
            // Wait until the queue is empty
            while (Duration.between(memberStart, Instant.now()).toMinutes() < DRAIN_EVENTS_TIMEOUT_MIN) {
                Long remainingEvents = serviceBridge.queueRemaining(queuePosition);
                log.debug("Member {}/{} has {} remaining events", member.getLocalKey(), member.getRemoteUrlWithRepoKey(), remainingEvents);

                // With force set, the count from the first poll is logged but ignored.
                // QUEUE_REMAINING_SUCCESS is recorded before the switch, so a failure inside
                // migrateQueue still leaves that phase stored.
                if (remainingEvents == 0 || force) {
                    migrationStatusService.updateMigrationPhase(member, QUEUE_REMAINING_SUCCESS);
                    return migrateQueue(memberStart);
                }

                // Wait for 1 second before polling again
                log.debug("Waiting for {} remaining events to be processed", remainingEvents);
                Thread.sleep(1000);
            }

            // Reached only after the timeout with events still pending and force off; no phase is
            // recorded on this path.
            return new MigrateQueueResult(member, false, "Queue has remaining events and force is not enabled, waited for %d minutes".formatted(DRAIN_EVENTS_TIMEOUT_MIN));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread running the task still sees the
            // interruption.
            Thread.currentThread().interrupt();
            log.warn("Thread interrupted while waiting for events to be processed");
            return new MigrateQueueResult(member, false, "Thread interrupted");
        } catch (ServiceBridgeException e) {
            // Polling errors become a failure result; a MigrateQueueException from migrateQueue is
            // not caught here and reaches call().
            return new MigrateQueueResult(member, false, e.getMessage());
        }
    }

    private MigrateQueueResult migrateQueue(Instant memberStart) throws MigrateQueueException {
        ConciseMember conciseMember = member.getConciseMember();
        try {
            // As in call(), a null state counts as PENDING_FS.
            MemberQueueState state = member.getMemberQueueState() == null ? PENDING_FS : member.getMemberQueueState();
            // Current wall-clock time in epoch milliseconds, used as the reset time unless
            // RTFS_TO_RT with force shifts it back.
            long timeToReset = System.currentTimeMillis();

            // With force on, a current time of 10,000,000 ms minus two hours (7,200,000 ms) gives
            // a reset time of 2,800,000 ms. In the other branch, START_QUEUE_SUCCESS is recorded
            // only after setQueueStatus returns and before the artifactoryBridge reset, so a
            // failing reset leaves the member at that phase.
            if (migrationPlan.equals(MigrationPlan.RTFS_TO_RT)) {
                // When forced, reset the timestamp to two hours ago
                timeToReset = force ? Instant.now().minus(2, ChronoUnit.HOURS).toEpochMilli() : timeToReset;

                // reset queue of rt with the state of the member
                artifactoryBridge.resetQueue(conciseMember, timeToReset, state);
            } else {
                // we need to set the queue status of rtfs to the state of the member, and
                // reset the timestamp of the queue of rt to current timestamp
                rtfsBridge.setQueueStatus(conciseMember, state);

                // Update migration phase to START_QUEUE_SUCCESS
                migrationStatusService.updateMigrationPhase(member, START_QUEUE_SUCCESS);

                // reset the queue of rt
                artifactoryBridge.resetQueue(conciseMember, timeToReset, MemberQueueState.STOPPED);
            }

            // Update migration phase to RESET_QUEUE_SUCCESS
            migrationStatusService.updateMigrationPhase(member, RESET_QUEUE_SUCCESS);

            log.debug("Processed member in {} ms",
                    Duration.between(memberStart, Instant.now()).toMillis());

            return new MigrateQueueResult(member, true, "Queue processed successfully");

        } catch (RtfsBridgeException e) {
            // After logging, enableRTFS is called with the flag given at construction; the
            // MigrateQueueException thrown afterwards carries the RTFS error, or the enable error
            // if that call fails too.
            String errorMessage = "Failed to start queue for %s - %s: %s".formatted(
                    conciseMember.remoteUrl(), conciseMember.localRepoKey(), e.getMessage());

            log.error(errorMessage, e);

            log.warn("trying to enable RTFS again");
            try {
                // Attempt to enable RTFS again
                artifactoryBridge.enableRTFS(isRtfsEnabled);
            } catch (ArtifactoryBridgeException ex) {
                throw new MigrateQueueException(ex.getMessage(), ex); // Throw exception if RTFS cannot be enabled
            }

            throw new MigrateQueueException(e.getMessage(), e); // Throw exception if starting the queue failed
        } catch (ArtifactoryBridgeException e) {
            throw new MigrateQueueException(e.getMessage(), e);
        }
    }

    /**
     * PENDING_FS and ERROR count as unhealthy; STOPPED is handled earlier in call(), and every
     * other state is treated as healthy.
     */
    private boolean notHealthyState(MemberQueueState state) {
        return PENDING_FS.equals(state) || ERROR.equals(state);
    }
}
