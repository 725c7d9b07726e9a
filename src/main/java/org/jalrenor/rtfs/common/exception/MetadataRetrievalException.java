package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationResponseException;

/**
 * Package metadata could not be had, with the status of the failed call.
 */
public class MetadataRetrievalException extends ArtifactoryFederationResponseException {
    public MetadataRetrievalException(String internalMessage, String publicMessage, Throwable cause, int status) {
        super(internalMessage, publicMessage, cause, status, null);
    }
}
