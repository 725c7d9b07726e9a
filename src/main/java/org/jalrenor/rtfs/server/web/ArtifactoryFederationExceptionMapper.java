package org.jalrenor.rtfs.server.web;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.ArtifactoryFederationResponseException;

/**
 * A service's failure is answered with its public message as text, and with its own status when
 * it carries one (4xx or 5xx), else 500. The internal message goes only to the log.
 */
@Slf4j
public class ArtifactoryFederationExceptionMapper implements ExceptionMapper<ArtifactoryFederationException> {

    @Override
    public Response toResponse(ArtifactoryFederationException exception) {
        int status = exception instanceof ArtifactoryFederationResponseException responseException
                && responseException.getStatus() >= 400 ? responseException.getStatus() : 500;
        log.warn("Request failed with {}: {}", status, exception.getInternalMessage());
        return Response.status(status)
                .type(MediaType.TEXT_PLAIN_TYPE)
                .entity(exception.getPublicMessage())
                .build();
    }
}
