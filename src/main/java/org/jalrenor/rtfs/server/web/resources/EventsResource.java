package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.time.Instant;

import org.jalrenor.rtfs.common.data.EventRequest;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsStorageInitiatorService;
import org.springframework.stereotype.Component;

/**
 * The repository manager hands its artifact events here, to be stored for the members' streams.
 * A refusal or failure is answered by ArtifactoryFederationExceptionMapper.
 */
@Component
@Path("v1/events")
public class EventsResource {

    private final EventsStorageInitiatorService eventsStorageInitiatorService;

    public EventsResource(EventsStorageInitiatorService eventsStorageInitiatorService) {
        this.eventsStorageInitiatorService = eventsStorageInitiatorService;
    }

    /**
     * An event's time is not read from JSON: it is when the service receives it, on the clock that
     * the streams' snapshot times come from. The service assigns the ids and the trace context.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void addArtifactEvents(EventRequest eventRequest) throws EventsException {
        Instant received = Instant.now();
        eventsStorageInitiatorService.addArtifactEvents(new EventRequest(eventRequest.tenant(),
                eventRequest.artifactEvents().stream()
                        .map(event -> ArtifactEvent.builder()
                                .action(event.getAction())
                                .repoTenantId(event.getRepoTenantId())
                                .path(event.getPath())
                                .blob(event.getBlob())
                                .eventTime(received)
                                .build())
                        .toList()));
    }
}
