/*
 * Turns an UnauthorizedException raised during a JAX-RS request into a plain-text reply whose body
 * is the exception's status text.
 */
package org.jalrenor.rtfs.server.web;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.authentication.error.UnauthorizedException;

/**
 * A request that fails authentication is answered 401, with the reason as text.
 */
@Slf4j
public class UnauthorizedExceptionMapper implements ExceptionMapper<UnauthorizedException> {

    @Override
    public Response toResponse(UnauthorizedException exception) {
        log.debug("Request refused: {}", exception.getStatusText());
        // The status is always 401, whatever the exception holds; only the text of the body
        // changes.
        return Response.status(Response.Status.UNAUTHORIZED)
                .type(MediaType.TEXT_PLAIN_TYPE)
                .entity(exception.getStatusText())
                .build();
    }
}
