package org.jalrenor.rtfs.workers;

import java.util.List;

import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorResponseStatus;
import org.jalrenor.rtfs.dto.messages.ProcessedBatchEvent;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Reports every event as ok once the GET to url returns a 2xx status. The response body is
 * ignored.
 */
public class DemoProcessor implements EventProcessor {

    WebClient client = WebClient.create();
    private final String url;

    public DemoProcessor(String url) {
        this.url = url;
    }

    @Override
    public Mono<BatchResponse> process(List<ArtifactEvent> events, StreamId streamId) {
        BatchResponse response = new BatchResponse(events.stream().map(e -> createProcessedEvent(e.getId()))
                .toList());
        Mono<String> mono = client.get()
                .uri(url)
                .retrieve()
                .onStatus(s -> !s.is2xxSuccessful(), r -> Mono.error(RuntimeException::new))
                .bodyToMono(String.class);
        // If the body is empty, bodyToMono completes empty, so this map never runs and the response
        // is emitted by defaultIfEmpty instead.
        return mono.map(s -> {
            return response;
        }).defaultIfEmpty(response);
    }

    ProcessedBatchEvent createProcessedEvent(Long id) {
        return ProcessedBatchEvent.builder()
                .eventId(id)
                .status(MirrorResponseStatus.ok)
                .build();
    }
}
