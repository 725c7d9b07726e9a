package org.jalrenor.rtfs.common.rtfs.streams.state;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

/**
 * One row of stream_processing_state. The defaults equal the table's column defaults, so a state
 * read back from a row written without those columns equals one built without them.
 */
@Value
@Builder(toBuilder = true)
public class StreamProcessingState {
    StreamId streamId;
    @Builder.Default
    Instant assignmentTime = Instant.EPOCH;
    Instant lastReceivedEventTime;
    @Builder.Default
    Instant lastProcessedEventTime = Instant.EPOCH;
    boolean isAssigned;
}
