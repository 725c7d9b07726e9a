package org.jalrenor.rtfs.workers;

import java.util.List;

import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dto.messages.BatchResponse;

import reactor.core.publisher.Mono;

/**
 * Hands a batch of a stream's events to the stream's remote member.
 */
public interface EventProcessor {

    /**
     * @return the member's answer for each event; an UnknownHostException when the member's
     * platform is not known, which is not worth retrying
     */
    Mono<BatchResponse> process(List<ArtifactEvent> events, StreamId streamId);

    class UnknownHostException extends Exception {
        public UnknownHostException(String message) {
            super(message);
        }
    }
}
