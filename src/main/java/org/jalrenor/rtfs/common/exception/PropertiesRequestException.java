/*
 * Federation exception for artifact properties requests that keeps the status code given at
 * construction, read through getStatusCode; no constructor accepts a cause.
 */
package org.jalrenor.rtfs.common.exception;

import lombok.Getter;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

/**
 * An exception wrapper for artifact properties requests.
 */
@Getter
public class PropertiesRequestException extends ArtifactoryFederationException {

    private final int statusCode;

    public PropertiesRequestException(String internalMessage, String publicMessage, int statusCode) {
        super(internalMessage, publicMessage);
        this.statusCode = statusCode;
    }
}
