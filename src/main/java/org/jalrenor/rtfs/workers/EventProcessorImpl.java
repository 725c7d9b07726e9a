/*
 * process builds the batch message inside Mono.fromCallable, so the platform lookups run only on
 * subscription. Any failure there, UnknownHostException included, reaches the subscriber as an
 * error signal rather than being thrown, and each resubscription by a retry builds the message
 * again. Once built, the message goes out through the bridge's reactive call along with trace
 * headers. Those headers are parsed from the JSON map stored with the events and read by the W3C
 * propagator.
 */
package org.jalrenor.rtfs.workers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.jpd.JpdConfig;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.batch.Batch;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;
import org.jalrenor.rtfs.dto.member.MirrorMode;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;

import reactor.core.publisher.Mono;

/**
 * Sends a stream's events to the service of the stream's remote member as one member batch, each
 * event as its JSON, under the trace context (W3C headers) that the first event was stored with.
 */
@Slf4j
@RequiredArgsConstructor
public class EventProcessorImpl implements EventProcessor {
    /**
     * Lets the W3C propagator read header keys from a plain map; get returns null for a null map.
     */
    private static final TextMapGetter<Map<String, String>> HEADERS = new TextMapGetter<>() {
        @Override
        public Iterable<String> keys(Map<String, String> headers) {
            return headers.keySet();
        }

        @Override
        public String get(Map<String, String> headers, String key) {
            return headers == null ? null : headers.get(key);
        }
    };

    private final RtfsHttpBridge rtfsHttpBridge;
    private final RemoteJpdManagementService remoteJpdManagementService;
    private final LocalJpdService localJpdService;
    /**
     * Not final, so Lombok's constructor leaves it out and every instance builds its own reader
     * for maps. Jackson's ObjectReader is immutable, so concurrent calls can share it.
     */
    private ObjectReader objectReader = new ObjectMapper().readerFor(Map.class);

    @Override
    public Mono<BatchResponse> process(List<ArtifactEvent> events, StreamId streamId) {
        // traceContext runs inside the flatMap lambda, only after the message is built. When a
        // platform lookup fails, no trace ids are logged.
        return Mono.fromCallable(() -> batchMessage(events, streamId))
                .flatMap(message -> rtfsHttpBridge.sendPropagateBatchRequestReactive(message, traceContext(events)));
    }

    private MirrorEventBatchMessage batchMessage(List<ArtifactEvent> events, StreamId streamId) throws UnknownHostException {
        String localUrl = localJpdService.getJpd(streamId.tenantId());
        JpdConfig remote;
        // A lookup failure becomes UnknownHostException, which Worker's retry filter excludes, so
        // an unknown remote JPD fails the batch at once.
        try {
            remote = remoteJpdManagementService.getJpdConfig(streamId.remoteJpdId());
        } catch (JpdManagementException e) {
            throw new UnknownHostException("No platform known for JPD " + streamId.remoteJpdId() + ": " + e.getInternalMessage());
        }
        Batch batch = new Batch();
        batch.addEventsToBatch(events);
        MirrorEventBatchMessage message = new MirrorEventBatchMessage();
        // The connection info holds the remote platform URL and remote repo key, bidirectional
        // mode, then the local repo key and the local URL from the tenant's lookup.
        message.fillRequest(new MemberConnectionInfo(remote.platformUrl(), streamId.remoteRepoKey(), MirrorMode.bidirectional,
                streamId.localRepoKey(), localUrl, true), batch.getMessages(), false);
        log.info("Propagating batch of size {} to {}", message.getInternal().size(), remote.platformUrl());
        return message;
    }

    /**
     * Logs the trace id of each event.
     *
     * @return the trace context of the first event that has one, else none
     */
    private Map<String, String> traceContext(List<ArtifactEvent> events) {
        // Starts empty, so a batch where no event has a valid context is sent with no trace
        // headers.
        Map<String, String> first = Map.of();
        try {
            for (ArtifactEvent event : events) {
                if (event.getTraceContext() == null) {
                    continue;
                }
                // A stored context that is not valid JSON ends the whole loop. The warning is
                // logged and the context found so far is returned, and later events are neither
                // parsed nor logged.
                Map<String, String> headers = objectReader.readValue(event.getTraceContext());
                SpanContext span = Span.fromContext(W3CTraceContextPropagator.getInstance().extract(Context.root(), headers, HEADERS))
                        .getSpanContext();
                // Contexts the propagator cannot turn into a valid span are skipped. For events A
                // (no context), B (invalid), C (valid) and D (valid), the trace ids of C and D are
                // logged and C's headers are returned.
                if (span.isValid()) {
                    log.info("Sending artifact event with trace id: {}", span.getTraceId());
                    first = first.isEmpty() ? headers : first;
                }
            }
        } catch (JsonProcessingException e) {
            log.warn("Failed during retrieving scope context for events");
            log.debug("Details: ", e);
        }
        return first;
    }
}
