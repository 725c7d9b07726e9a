/*
 * Exposes one POST endpoint, at v1/ plus the PROPAGATE_BATCH scope, that reads a JSON
 * MirrorEventBatchMessage, passes it to BatchResponderService and returns that service's
 * BatchResponse as JSON.
 */
package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.exception.BatchException;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.responder.BatchResponderService;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;
import org.springframework.stereotype.Component;

/**
 * A batch of another member's events for a member here, handed to this platform's repository
 * manager.
 */
@Component
@Path("v1/" + RtfsHttpBridge.OperationScopes.PROPAGATE_BATCH)
@RequiredArgsConstructor
public class BatchResource {

    /**
     * Filled by the constructor that Lombok generates, which Spring uses for injection.
     */
    private final BatchResponderService batchResponderService;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResponse processBatch(MirrorEventBatchMessage batch) throws BatchException {
        // Does nothing to the batch itself. A BatchException is not caught here, so it propagates
        // to JAX-RS, where the registered exception mappers choose the reply.
        return batchResponderService.processBatch(batch);
    }
}
