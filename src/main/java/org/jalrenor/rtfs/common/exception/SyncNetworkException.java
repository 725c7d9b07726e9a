/*
 * Federation exception for network failures during synchronization, carrying a status code set
 * once at construction and read through getStatusCode, with the cause optional.
 */
package org.jalrenor.rtfs.common.exception;

import lombok.Getter;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

@Getter
public class SyncNetworkException extends ArtifactoryFederationException {
    private final int statusCode;

    public SyncNetworkException(String internalMessage, String publicMessage, int statusCode) {
        super(internalMessage, publicMessage);
        this.statusCode = statusCode;
    }

    public SyncNetworkException(String internalMessage, String publicMessage, Throwable cause, int statusCode) {
        super(internalMessage, publicMessage, cause);
        this.statusCode = statusCode;
    }
}
