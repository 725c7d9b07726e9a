package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.springframework.stereotype.Component;

/**
 * Another member's service checks that it reaches this one: the call passing the token filter is
 * the answer.
 */
@Slf4j
@Component
@Path("v1/" + RtfsHttpBridge.OperationScopes.PING)
public class PingResource {

    @POST
    @Produces(MediaType.TEXT_PLAIN)
    public String ping(@Context SecurityContext securityContext) {
        log.info("Ping from {}", securityContext.getUserPrincipal().getName());
        return "OK";
    }
}
