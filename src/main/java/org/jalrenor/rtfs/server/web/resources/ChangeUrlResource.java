package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.exception.ChangeFederatedUrlException;
import org.jalrenor.rtfs.common.jpd.ChangeFederatedUrlInitiatorService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.ChangeUrlRequest;
import org.jalrenor.rtfs.common.network.rtfs.responder.ChangeFederatedUrlResponderService;
import org.springframework.stereotype.Component;

/**
 * A platform's base URL changed: this platform's, as its repository manager tells, to be told to
 * every known platform; or another platform's, as its service tells.
 */
@Component
@Path("v1")
@Consumes(MediaType.APPLICATION_JSON)
@RequiredArgsConstructor
public class ChangeUrlResource {

    private final ChangeFederatedUrlInitiatorService changeFederatedUrlInitiatorService;
    private final ChangeFederatedUrlResponderService changeFederatedUrlResponderService;

    /**
     * Answered at once; the platforms are told in the background.
     */
    @POST
    @Path("base-url")
    public void changeFederatedUrl(ChangeUrlRequest request) {
        changeFederatedUrlInitiatorService.changeFederatedUrl(request.getOldBaseUrl(), request.getNewBaseUrl());
    }

    @POST
    @Path(RtfsHttpBridge.OperationScopes.CHANGE_URL)
    public void updateUrl(ChangeUrlRequest request) throws ChangeFederatedUrlException {
        changeFederatedUrlResponderService.updateUrl(request);
    }
}
