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

    /**
     * Picks up to the given number of unassigned streams with unprocessed events and marks them
     * assigned in the same call.
     */
    List<StreamId> pickAndMarkAssigned(int slots, Instant assignmentTime) throws StreamProcessingStateException;

    /**
     * Moves the stream's processed time forward.
     *
     * @return false if the time was not moved or the stream is no longer assigned.
     */
    boolean advanceLastProcessedEventTime(StreamId streamId, Instant eventTime) throws StreamProcessingStateException;

    /**
     * Releases assigned streams that were neither assigned nor advanced since the given time.
     */
    void unassignAbandonedStreams(Instant time) throws StreamProcessingStateException;

    void markUnassigned(StreamId streamId) throws StreamProcessingStateException;
}
