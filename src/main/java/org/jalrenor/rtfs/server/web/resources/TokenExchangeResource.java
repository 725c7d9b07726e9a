package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.jalrenor.app.service.trust.dto.ExchangeTokenRequest;
import org.jalrenor.app.service.trust.dto.ExchangeTokenResponse;
import org.jalrenor.rtfs.authentication.TokenExchangeResponder;
import org.jalrenor.rtfs.authentication.TokenManagementService;
import org.jalrenor.rtfs.authentication.error.MasterTokenNotFoundException;
import org.jalrenor.rtfs.authentication.error.TokenExchangeException;
import org.springframework.stereotype.Component;

/**
 * Trust between members: a member exchanges the master token it holds for this platform for a
 * token to call with, and this service keeps the master tokens that other platforms gave it.
 */
@Component
@Path("v1/service_trust")
@RequiredArgsConstructor
public class TokenExchangeResource {

    private final TokenExchangeResponder tokenExchangeResponder;
    private final TokenManagementService tokenManagementService;

    /**
     * The caller authenticates with the master token, which is exchanged.
     */
    @POST
    @Path("exchange")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExchangeTokenResponse exchange(@HeaderParam(HttpHeaders.AUTHORIZATION) String masterToken,
                                          ExchangeTokenRequest request) throws TokenExchangeException {
        return new ExchangeTokenResponse(tokenExchangeResponder.exchangeMasterToken(masterToken, request.getScope(),
                request.getServiceId()).getTokenValue());
    }

    @POST
    @Path("master_token")
    @Consumes(MediaType.APPLICATION_JSON)
    public void saveMasterToken(MasterTokenRequest request) throws MasterTokenNotFoundException {
        tokenManagementService.saveMasterToken(request.url(), request.token());
    }

    /**
     * The master token that the platform at url gave to call it with.
     */
    public record MasterTokenRequest(String url, String token) {
    }
}
