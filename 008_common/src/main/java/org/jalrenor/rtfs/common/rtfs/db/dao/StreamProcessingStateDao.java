package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.jalrenor.rtfs.common.exception.StreamProcessingStateException;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;

/**
 * Tracks which streams are active and assigned, and when each last processed an event.
 */
public interface StreamProcessingStateDao {
    void updateActiveStreams(Collection<StreamId> activeStreamIds, Instant now) throws StreamProcessingStateException;

    void setLastProcessedEventTime(StreamId streamId, Instant eventTime) throws StreamProcessingStateException;

    /**
     * Picks streams for the given number of slots and marks them assigned in the same call.
     */
    List<StreamId> pickAndMarkAssigned(int slots) throws StreamProcessingStateException;
}
