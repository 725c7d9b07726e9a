package org.jalrenor.rtfs.workers;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.StreamService;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamOutOfSyncException;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorResponseStatus;

import reactor.core.Exceptions;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

/**
 * Sends one stream's events to its member, batch after batch, until none are left or a batch
 * fails. After each batch it acks the events up to the last one the member took, then moves the
 * stream's processed time on to the time the batch was loaded; it ends by telling its listener how
 * the run went.
 */
@Slf4j
@RequiredArgsConstructor
public class Worker {
    /**
     * The longest a batch may take, retries included; a worker that made no progress for longer
     * than this may have been lost.
     */
    public static final Duration MAX_BATCH_PROCESSING_TIME = Duration.ofMinutes(1);
    static final int BATCH_SIZE = 100;
    private static final int RETRIES = 3;
    private static final Duration RETRY_DELAY = Duration.ofSeconds(1);

    private final StreamService streamService;
    private final StreamProcessingStateDao streamProcessingStateDao;
    private final EventProcessor eventProcessor;
    private final StateListener stateListener;
    private final Clock clock;
    private final StreamId streamId;

    public interface StateListener {
        void onDone(StreamId streamId, WorkerCompletionState completionState);
    }

    /**
     * Runs the worker on a thread of its own.
     */
    public void start() {
        Schedulers.boundedElastic().schedule(() -> stateListener.onDone(streamId, run()));
    }

    private WorkerCompletionState run() {
        try {
            while (true) {
                List<ArtifactEvent> events = streamService.loadEvents(streamId, BATCH_SIZE);
                Instant loadTime = clock.instant();
                boolean allSent = events.isEmpty() || send(events);
                if (!streamProcessingStateDao.advanceLastProcessedEventTime(streamId, loadTime)) {
                    return WorkerCompletionState.HIJACKED;
                }
                if (events.isEmpty()) {
                    return WorkerCompletionState.SUCCESS;
                }
                if (!allSent) {
                    return WorkerCompletionState.ERROR;
                }
            }
        } catch (StreamOutOfSyncException e) {
            log.warn("Stream {} is out of sync: {}", streamId, e.getMessage());
            return WorkerCompletionState.OUT_OF_SYNC;
        } catch (Exception e) {
            // A checked failure of the batch comes wrapped by block().
            Throwable failure = Exceptions.unwrap(e);
            log.error("Failed sending the events of stream {}: {}", streamId,
                    failure instanceof ArtifactoryFederationException federation ? federation.getInternalMessage() : failure.getMessage());
            log.debug("Details: ", e);
            return WorkerCompletionState.ERROR;
        }
    }

    /**
     * Sends the events, retrying a failed send unless the member's platform is unknown, and acks
     * them in the stream's order up to the first that the member refused (a status that
     * MirrorResponseStatus.isError counts as an error).
     *
     * @return whether the member took them all
     */
    private boolean send(List<ArtifactEvent> events) throws EventsException {
        BatchResponse response = eventProcessor.process(events, streamId)
                .retryWhen(Retry.fixedDelay(RETRIES, RETRY_DELAY)
                        .filter(e -> !(e instanceof EventProcessor.UnknownHostException))
                        .onRetryExhaustedThrow((retry, signal) -> signal.failure()))
                .block(MAX_BATCH_PROCESSING_TIME);
        Map<Long, MirrorResponseStatus> statuses = new HashMap<>();
        response.responses().forEach(processed -> statuses.put(processed.eventId(), processed.status()));
        Long lastSent = null;
        for (ArtifactEvent event : events.stream().sorted(Comparator.comparing(ArtifactEvent::getEventId)).toList()) {
            MirrorResponseStatus status = statuses.get(event.getEventId());
            if (MirrorResponseStatus.isError(status)) {
                log.warn("Event {} of stream {} was refused: {}", event.getEventId(), streamId, status);
                ackUpTo(lastSent);
                return false;
            }
            lastSent = event.getEventId();
        }
        ackUpTo(lastSent);
        return true;
    }

    private void ackUpTo(Long eventId) throws EventsException {
        if (eventId != null) {
            streamService.ack(streamId, eventId);
        }
    }
}
