/*
 * Sends batches of repository events to a remote member over the HTTP bridge and counts how many
 * the member accepts. For full-sync batches, the event paths are first used to fetch node
 * properties from the properties service. Property events whose paths came back without properties
 * are dropped, and the remaining full-sync events are filled with the returned values. The member
 * is then marked enabled and bidirectional, the batch's messages are sent, and each ok or
 * checksumDeployed response raises the batch's success count. The reactive variant skips this
 * preparation and leaves failures to the returned Mono.
 */
package org.jalrenor.rtfs.logic.batch;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.MemberPropagationException;
import org.jalrenor.rtfs.common.exception.PropertiesRequestException;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.batch.Batch;
import org.jalrenor.rtfs.common.rtfs.batch.BatchInitiatorService;
import org.jalrenor.rtfs.common.rtfs.properties.PropertiesService;
import org.jalrenor.rtfs.common.rtfs.streams.events.Event;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventType;
import org.jalrenor.rtfs.common.rtfs.streams.events.FullSyncEvent;
import org.jalrenor.rtfs.common.sync.StatusCollectorImpl;
import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;
import org.jalrenor.rtfs.dto.member.MirrorMode;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;
import org.jalrenor.rtfs.dto.messages.MirrorResponseStatus;
import org.jalrenor.rtfs.dto.properties.NodePath;
import org.jalrenor.rtfs.dto.properties.NodeProps;
import org.jalrenor.rtfs.dto.properties.Properties;

import reactor.core.publisher.Mono;

@Slf4j
public class BatchInitiatorServiceImpl implements BatchInitiatorService {

    private final RtfsHttpBridge rtfsHttpBridge;
    private final PropertiesService propertiesService;

    public BatchInitiatorServiceImpl(RtfsHttpBridge rtfsHttpBridge, PropertiesService propertiesService) {
        this.rtfsHttpBridge = rtfsHttpBridge;
        this.propertiesService = propertiesService;
    }

    /**
     * Reports the success count to the collector instead of returning it. A 404 from the member
     * still reports the count reached so far; other propagation or properties failures are only
     * logged, and nothing is collected.
     */
    @Override
    public void propagateLast(MemberConnectionInfo info, StatusCollectorImpl collector, Batch fullSyncBatch) {
        if (fullSyncBatch.getEvents().isEmpty()) {
            log.debug("Nothing to propagate...");
            return;
        }
        log.debug("Started propagating last batch...");
        try {
            // The keys of the events map are the paths to look up, read from the local repo named
            // in the member info.
            Properties nodePropsForPaths = propertiesService.getNodePropsForPaths(info.getLocalRepoKey(), fullSyncBatch.getEvents().keySet().stream().toList());
            clearEventsWithoutProps(nodePropsForPaths.values(), fullSyncBatch.getEvents());
            fillFullSyncEvent(nodePropsForPaths.values(), fullSyncBatch.getEvents());
            // Marking the member enabled here means the disabled check in propagateMessageBatch
            // does not reject this send.
            setInfoOnMember(info);
            propagateBatch(info, true, fullSyncBatch);
            collector.collect(fullSyncBatch.getSuccessCount());
            log.debug("Finished propagating last batch...");
        } catch (MemberPropagationException e) {
            if (e.getStatusCode() == 404) {
                collector.collect(fullSyncBatch.getSuccessCount());
                return;
            }
            String errorMessage = String.format("Failed while replicating to %s due to: %s", info.getRemoteUrl(), e.getMessage());
            log.error(errorMessage);
        } catch (PropertiesRequestException e) {
            String errorMessage = String.format("Failed while replicating batch to %s due to: %s", info.getRemoteUrl(), e.getPublicMessage());
            log.error(errorMessage);
        }

    }

    /**
     * Returns the number of accepted responses. It returns 0 when the batch is empty or a failure
     * is logged, while a 404 still returns the count reached so far.
     */
    @Override
    public int propagateFullSyncBatch(MemberConnectionInfo member, Batch fullSyncBatch, long messageBulk) {
        if (!fullSyncBatch.getEvents().isEmpty()) {
            try {
                Properties nodePropsForPaths = propertiesService.getNodePropsForPaths(member.getLocalRepoKey(), fullSyncBatch.getEvents().keySet().stream().toList());
                clearEventsWithoutProps(nodePropsForPaths.values(), fullSyncBatch.getEvents());
                fillFullSyncEvent(nodePropsForPaths.values(), fullSyncBatch.getEvents());
                // This must run before propagateBatch, otherwise a disabled member would fail with
                // a 502 propagation error.
                setInfoOnMember(member);
                propagateBatch(member, true, fullSyncBatch);
                return fullSyncBatch.getSuccessCount();
            } catch (PropertiesRequestException e) {
                String errorMessage = String.format("Failed while replicating batch to %s due to: %s", member.getRemoteUrl(), e.getPublicMessage());
                log.error(errorMessage);
            } catch (MemberPropagationException e) {
                if (e.getStatusCode() == 404) {
                    return fullSyncBatch.getSuccessCount();
                }
                String errorMessage = String.format("Failed while replicating batch to %s due to: %s", member.getRemoteUrl(), e.getMessage());
                log.error(errorMessage);
            }
        }
        return 0;
    }

    @Override
    public void propagateBatch(MemberConnectionInfo member, boolean isFullSync, Batch batch) throws MemberPropagationException {
        // The messages list is sent as one request, so its size is the batch size that is logged.
        List<String> messages = batch.getMessages();
        log.info("Propagating batch of size {} to {}", messages.size(), member.getRemoteUrl());
        BatchResponse responseMessages = propagateMessageBatch(member, isFullSync, messages);
        // Each response counts once toward the batch's success count; any other status is ignored
        // without error.
        responseMessages.responses().forEach(message -> {
            if (MirrorResponseStatus.ok.equals(message.status()) || MirrorResponseStatus.checksumDeployed.equals(message.status())) {
                batch.promoteSuccessCount();
            }
        });
    }

    private BatchResponse propagateMessageBatch(MemberConnectionInfo member, boolean isFullSync, List<String> messages) throws MemberPropagationException {
        // The 502 status keeps this rejection apart from the 404 case that callers treat as still
        // collectable.
        if (!member.isEnabled()) {
            String message = String.format("Request from %s to %s is not valid, member is disabled", member.getLocalRepoKey(), member.getRemoteUrl());
            throw new MemberPropagationException(message, message, 502);
        }
        MirrorEventBatchMessage mirrorEventBatchMessage = new MirrorEventBatchMessage();
        mirrorEventBatchMessage.fillRequest(member, messages, isFullSync);
        return rtfsHttpBridge.sendPropagateBatchRequest(mirrorEventBatchMessage);
    }

    private void clearEventsWithoutProps(List<NodeProps> props, Map<NodePath, Event> events) {
        // An event is removed only when its action is props and no returned NodeProps has its
        // path. For example, a props event on a path missing from the lookup is dropped, while
        // events of other types on that path stay. The action string must name an EventType
        // constant, or valueOf throws.
        events.entrySet().removeIf(entry -> EventType.valueOf(entry.getValue().getAction()).equals(EventType.props) && !isPathInList(props, entry.getKey()));
    }

    private boolean isPathInList(List<NodeProps> props, NodePath path) {
        return props.stream()
                .anyMatch(prop -> prop.nodePath().equals(path));
    }

    /**
     * Walks the returned props and not the events, so paths without props are left unchanged.
     * Every event found for a returned path is treated as a FullSyncEvent. A key with two values,
     * such as "color" → [red, blue], adds two Property entries that share that key.
     */
    private void fillFullSyncEvent(List<NodeProps> props, Map<NodePath, Event> events) {
        for (NodeProps nodeProp : props) {
            FullSyncEvent fullSyncEvent = (FullSyncEvent) events.get(nodeProp.nodePath());
            if (fullSyncEvent != null) {
                for (String key : nodeProp.propertyData().keySet()) {
                    nodeProp.propertyData().get(key).forEach(curr -> {
                        fullSyncEvent.getProperties().add(new FullSyncEvent.Property(key, curr.value()));
                    });
                }
            }
        }
    }

    /**
     * This changes the caller's MemberConnectionInfo in place, so the new settings remain after
     * the call.
     */
    private void setInfoOnMember(MemberConnectionInfo info) {
        info.setEnabled(true);
        info.setMode(MirrorMode.bidirectional);
    }

    /**
     * Sends the batch as it is, with no trace context; failures come through the Mono.
     */
    @Override
    public Mono<BatchResponse> propagateBatchReactive(MemberConnectionInfo member, Batch batch) {
        MirrorEventBatchMessage mirrorEventBatchMessage = new MirrorEventBatchMessage();
        // The full-sync flag is always false here, and an empty map is passed as the extra request
        // context.
        mirrorEventBatchMessage.fillRequest(member, batch.getMessages(), false);
        return rtfsHttpBridge.sendPropagateBatchRequestReactive(mirrorEventBatchMessage, Map.of());
    }

}
