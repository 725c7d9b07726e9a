/*
 * Receives repo change events on two POST paths under v1, both reading and writing JSON. The
 * repo-events path passes a list of RepoEvent to RepoEventsInitiatorService, and the REPO_EVENT
 * scope passes a RepoEventsRequest to RepoEventsResponderService. Each path has its own service.
 */
package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.exception.EventResponseException;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.RepoEventsRequest;
import org.jalrenor.rtfs.common.network.rtfs.responder.RepoEventsResponderService;
import org.jalrenor.rtfs.common.rtfs.response.RepoFailureResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoEvent;
import org.jalrenor.rtfs.logic.events.RepoEventsInitiatorService;
import org.springframework.stereotype.Component;

/**
 * Changes to federated repos: from this platform's repository manager, to be sent to the members'
 * platforms, and from another member's service, for the members here.
 */
@Component
@Path("v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequiredArgsConstructor
public class RepoEventsResource {

    /**
     * Both final fields are set through the Lombok-generated constructor that Spring injects.
     */
    private final RepoEventsInitiatorService repoEventsInitiatorService;
    private final RepoEventsResponderService repoEventsResponderService;

    /**
     * @return the failures, per member platform URL
     */
    @POST
    @Path("repo-events")
    public Map<String, List<RepoFailureResponse>> actOnRepoEvents(List<RepoEvent> repoEvents) {
        // Returns the initiator's map unchanged. This method declares no checked exception, so the
        // failures of each member come back inside the map.
        return repoEventsInitiatorService.actOnRepoEvents(repoEvents);
    }

    @POST
    @Path(RtfsHttpBridge.OperationScopes.REPO_EVENT)
    public List<RepoFailureResponse> processEvents(RepoEventsRequest request) throws EventResponseException {
        // Returns the responder's failure list unchanged. An EventResponseException is not caught
        // and propagates to JAX-RS exception mapping.
        return repoEventsResponderService.processEvents(request);
    }
}
