package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.data.FullValidationInfoRequest;
import org.jalrenor.rtfs.common.data.ValidationRequest;
import org.jalrenor.rtfs.common.exception.MetadataRetrievalException;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.operators.ResponseHolder;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.logic.validation.ValidationInitiatorService;
import org.jalrenor.rtfs.logic.validation.ValidationResponderServiceImpl;
import org.springframework.stereotype.Component;

/**
 * Whether repos can federate: the repository manager asks for a change to its federated repos to
 * be validated with the members' platforms, and another member's service asks whether a repo here
 * can federate with its own, and for this platform's metadata.
 */
@Component
@Path("v1")
@Consumes(MediaType.APPLICATION_JSON)
@RequiredArgsConstructor
public class ValidationResource {

    private final ValidationInitiatorService validationInitiatorService;
    private final ValidationResponderServiceImpl validationResponderService;

    /**
     * @return per source repo key, each validated member's answer, the negotiated configuration and
     * the failure, if any
     */
    @POST
    @Path("validation/full")
    @Produces(MediaType.APPLICATION_JSON)
    public ResponseHolder runFullValidationProcess(List<FullValidationInfoRequest> requests) throws ValidationException {
        return validationInitiatorService.runFullValidationProcess(requests);
    }

    /**
     * Answered with the remote member's answer, or with the failure.
     */
    @POST
    @Path("validation")
    @Produces(MediaType.TEXT_PLAIN)
    public Response performValidation(ValidationRequest request) throws ValidationException {
        return answer(validationInitiatorService.performValidation(request));
    }

    @POST
    @Path(RtfsHttpBridge.OperationScopes.VALIDATE)
    public void validate(org.jalrenor.rtfs.common.network.rtfs.request.ValidationRequest request) throws ValidationException {
        validationResponderService.validate(request);
    }

    /**
     * @return per asked package type, and for "basic", this platform's metadata as JSON text
     */
    @POST
    @Path(RtfsHttpBridge.OperationScopes.METADATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response metadata(List<String> types) throws MetadataRetrievalException {
        return answer(validationResponderService.metadata(types));
    }

    private static Response answer(FederatedResponse response) {
        return Response.status(response.statusCode()).entity(response.entity()).build();
    }
}
