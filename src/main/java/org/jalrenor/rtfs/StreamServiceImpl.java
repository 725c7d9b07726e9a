/*
 * Manages event streams on top of the event, stream, temporary-event and blob DAOs. loadEvents
 * reads the stream's last processed event id, loads a batch from that point, drops snapshot
 * markers and hands the rest to an EventsFilter to filter and merge, and ack moves that id
 * forward. insertSnapshotMarker writes a NOOP marker event into the temporary table, while
 * initStream retries stream setup until it succeeds, no earlier events remain or five attempts
 * pass. The only mutable state is initRetryTime, the pause between those attempts.
 */
package org.jalrenor.rtfs;

import com.google.common.annotations.VisibleForTesting;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.rtfs.db.dao.EventStreamDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsTmpDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.InvalidJdbcResponseException;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamOutOfSyncException;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.springframework.transaction.annotation.Transactional;

/**
 * A part of the Events service that is responsible for managing streams.
 *
 */
@Slf4j
@RequiredArgsConstructor
public class StreamServiceImpl implements StreamService {

    // We consider an event a snapshot marker if it has action = NOOP.
    public static final String SNAPSHOT_MARKER = "NOOP";
    /**
     * With five attempts in initStream, this gives up to five sleeps, about 10 seconds, before it
     * gives up.
     */
    private static final Duration DEFAULT_INIT_RETRY_TIME = Duration.ofSeconds(2);

    private final EventsDao eventsDao;
    private final EventStreamDao streamDao;
    private final EventsTmpDao eventsTmpDao;
    private final MessageBlobsDao messageBlobsDao;
    /**
     * Chooses whether a StreamOutOfSyncException from loadEvents is rethrown or answered by
     * re-initialising the stream and returning its unsynced events.
     */
    private final Boolean loadsUnsynced;
    private final EventsFilter eventsFilter = new EventsFilter();
    private Duration initRetryTime = DEFAULT_INIT_RETRY_TIME;

    @Override
    @Transactional
    public List<ArtifactEvent> loadEvents(StreamId streamId, int count) throws EventsException, StreamOutOfSyncException {
        List<ArtifactEvent> eventList;
        try {
            long lastEventId = streamDao.loadLastProcessedEventId(streamId);
            eventList = eventsDao.loadEventBatch(streamId, lastEventId, count);
            // Markers are removed before filterAndMergeEvents, so the merge never sees them.
            return eventsFilter.filterAndMergeEvents(excludeSnapshotMarkers(eventList));
        } catch (SQLException e) {
            final String message = "Failed loading events for " + streamId;
            throw new EventsException(message, message, e);
        } catch (StreamOutOfSyncException soose) {
            if (loadsUnsynced) {
                try {
                    // The stream is set up at Instant.EPOCH, the boolean result of tryInitStream
                    // is ignored, and the unsynced events are returned in place of the filtered
                    // batch.
                    log.warn(soose.getMessage());
                    // Just init stream, do not use event from snapshot
                    streamDao.tryInitStream(streamId, Instant.EPOCH);
                    return eventsDao.loadUnsynced(streamId);
                } catch (SQLException e) {
                    final String message = "Failed loading unsynced event for " + streamId;
                    throw new EventsException(message, message, e);
                }
            } else {
                throw soose;
            }
        }
    }

    /**
     * Remove all snapshot markers from the list.
     */
    private List<ArtifactEvent> excludeSnapshotMarkers(List<ArtifactEvent> events) {
        // Stream.toList gives an unmodifiable list, so callers cannot change the result.
        return events.stream()
                .filter(e -> !e.getAction().equals(SNAPSHOT_MARKER))
                .toList();
    }

    @Override
    public void insertSnapshotMarker(RepoTenantId repoTenantId, Instant snapshotTime) throws EventsException {
        try {
            // A single empty blob is stored only to obtain an id, and ids.get(0) is that id, so
            // the marker carries a blob id like any other event.
            List<Long> ids = messageBlobsDao.insert(repoTenantId.tenantId(), List.of(new byte[0]));
            ArtifactEvent marker = ArtifactEvent.builder()
                    .action(SNAPSHOT_MARKER)
                    .path("")
                    .repoTenantId(repoTenantId)
                    .eventTime(snapshotTime)
                    .blobId(ids.get(0))
                    .build();
            // The marker goes to the temporary table, not the main events table. A loaded marker
            // is later dropped by excludeSnapshotMarkers.
            eventsTmpDao.insert(repoTenantId.tenantId(), List.of(marker));
        } catch (SQLException | InvalidJdbcResponseException e) {
            // The first message includes the cause's text. The second one leaves it out.
            throw new EventsException(
                    "Unexpected error creating a marker for " + repoTenantId + ": " + e.getMessage(),
                    "Unexpected error creating a marker for " + repoTenantId, e);
        }
    }

    @Override
    public void initStream(StreamId streamId, Instant snapshotTime) throws EventsException {
        String failureMessage = "Failed setting up event stream";
        try {
            // Retried in a loop: events before the snapshot may still be waiting to be moved
            // from the temporary table into the main events table.
            for (int i = 0; i < 5; i++) {
                // A true result ends setup at once, on any of the five attempts.
                if (streamDao.tryInitStream(streamId, snapshotTime)) {
                    return;
                }
                // The temporary table is checked first, and because of short-circuiting the main
                // table is queried only when it has no earlier events.
                if (eventsTmpDao.hasEventsBeforeSnapshot(streamId.repoTenantId(), snapshotTime) ||
                        eventsDao.hasEventsBeforeSnapshot(streamId.repoTenantId(), snapshotTime)) {
                    Thread.sleep(initRetryTime.toMillis());
                } else {
                    // With no events before the snapshot in either table, waiting cannot help, so
                    // this fails on the first such check.
                    throw new EventsException("No events found in the stream, can't initialize it.", failureMessage);
                }
            }
            // Reached only after five failed attempts, each followed by a sleep.
            throw new EventsException("Recent events were not moved from temporary table in a reasonable time.", failureMessage);
        } catch (SQLException e) {
            throw new EventsException("Internal error initializing a stream: " + e.getMessage(), failureMessage, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new EventsException("Init stream was interrupted.", failureMessage, e);
        }
    }

    @Override
    public void ack(StreamId streamId, long eventId) throws EventsException {
        try {
            streamDao.updateLastProcessedEventId(streamId, eventId);
        } catch (SQLException e) {
            final String message = "Failed updating last processed event for " + streamId;
            throw new EventsException(message, message, e);
        }
    }

    @Override
    public Optional<Instant> getNextEventTime(StreamId streamId) throws EventsException {
        try {
            return streamDao.loadNextEventTime(streamId);
        } catch (SQLException | StreamOutOfSyncException e) {
            final String message = "Failed finding next event for " + streamId;
            // Unlike the other methods, the second argument here is the cause's message rather
            // than the same text as the first.
            throw new EventsException(message, e.getMessage(), e);
        }
    }

    @VisibleForTesting
    void setInitRetryTime(Duration time) {
        // Lets tests shorten the pause so that initStream's retries do not sleep two seconds each.
        initRetryTime = time;
    }
}
