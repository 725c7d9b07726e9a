/*
 * Takes a member's batch request, hands it unchanged to the Artifactory bridge, and turns the
 * reply's event responses into a BatchResponse, one ProcessedBatchEvent per response. A
 * MemberPropagationException from the bridge is logged at debug level and rethrown as a
 * BatchException, so callers see only BatchException on failure.
 */
package org.jalrenor.rtfs.logic.batch;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.BatchException;
import org.jalrenor.rtfs.common.exception.MemberPropagationException;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.responder.BatchResponderService;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchResponseMessage;
import org.jalrenor.rtfs.dto.messages.MirrorEventResponseMessage;
import org.jalrenor.rtfs.dto.messages.ProcessedBatchEvent;

/**
 * Forwards a member batch to Artifactory and maps each event response into a ProcessedBatchEvent.
 */
@Slf4j

@AllArgsConstructor
public class BatchResponderServiceImpl implements BatchResponderService {

    /**
     * The only collaborator. Every batch goes out through this bridge, and nothing else in this
     * class keeps state.
     */
    private final ArtifactoryBridge artifactoryBridge;

    @Override
    public BatchResponse processBatch(MirrorEventBatchMessage request) throws BatchException {
        try {
            MirrorEventBatchResponseMessage batch = artifactoryBridge.sendMemberBatch(request);
            // The result holds exactly one entry per event response returned by Artifactory, built
            // by the mapping below.
            return new BatchResponse(mapMirrorToMemberResponse(batch.getEventResponseMessages()));
        } catch (MemberPropagationException e) {
            // The bridge's internal detail is kept only in the debug log and is not copied into
            // the new exception's messages.
            log.debug(e.getInternalMessage());
            // The status code goes only into the internal message. Callers get a fixed public
            // text, with the cause chained.
            String internalMessage = String.format("Failed to get batch from artifactory, status code: %s", e.getStatusCode());
            throw new BatchException(internalMessage, "Failed to process batch in artifactory", e);
        }
    }

    private List<ProcessedBatchEvent> mapMirrorToMemberResponse(Collection<MirrorEventResponseMessage> messages) {
        // Response order is kept. Stream.toList returns an unmodifiable list.
        return messages.stream()
                .map(this::mapToProcessedBatchEvent)
                .toList();
    }

    /**
     * Each field is copied as is, with no defaults or checks. The internal payload must be a
     * String or null, otherwise the cast throws ClassCastException.
     */
    private ProcessedBatchEvent mapToProcessedBatchEvent(MirrorEventResponseMessage message) {
        return ProcessedBatchEvent.builder()
                .status(message.getStatus())
                .eventId(message.getEventId())
                .event((String) message.getInternal())
                .mode(message.getMode())
                .localUrl(message.getLocalUrl())
                .localKey(message.getLocalKey())
                .remoteKey(message.getRemoteKey())
                .remoteUrl(message.getRemoteUrl())
                .artifactoryVersion(message.getArtifactoryVersion())
                .build();
    }
}
