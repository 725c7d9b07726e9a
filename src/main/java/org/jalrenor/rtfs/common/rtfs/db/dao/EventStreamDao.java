package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;

import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;

/**
 * Persists each stream's cursor: the id of the last event processed for it.
 */
public interface EventStreamDao {
    /**
     * Throws StreamOutOfSyncException when the stream has no cursor, or a cursor of 0.
     */
    long loadLastProcessedEventId(StreamId streamId) throws StreamOutOfSyncException, SQLException;

    /**
     * The time of the first event after the cursor; empty when the stream has caught up.
     */
    Optional<Instant> loadNextEventTime(StreamId streamId) throws SQLException, StreamOutOfSyncException;

    /**
     * Sets the cursor to the last event at or before the snapshot time.
     *
     * @return false if no such event exists yet.
     */
    boolean tryInitStream(StreamId streamId, Instant snapshotTime) throws SQLException;

    void updateLastProcessedEventId(StreamId streamId, long lastProcessedEventId) throws SQLException;
}
