package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.sql.SQLException;
import java.time.Instant;
import java.util.OptionalLong;

import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;

/**
 * Persists stream records and the last processed event id for each stream.
 */
public interface EventStreamDao {
    /**
     * Returns an OptionalLong, so callers must handle a stream with no stored id.
     */
    OptionalLong loadLastProcessedEventId(StreamId streamId) throws SQLException;

    /**
     * Attempts to create a new stream record in the database.
     *
     * @return The stream's database ID if this method call managed to create the stream, or -1 if it already existed.
     * @throws SQLException In case of general SQL issues or if the stream was not created and no record for it exists.
     */
    long createStream(StreamId streamId, Instant now) throws SQLException;

    void updateLastProcessedEventId(StreamId streamId, long lastProcessedEventId) throws SQLException;
}
