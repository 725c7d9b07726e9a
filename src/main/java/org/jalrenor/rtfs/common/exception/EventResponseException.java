package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationResponseException;

/**
 * Repo events that could not be taken, with the status to answer.
 */
public class EventResponseException extends ArtifactoryFederationResponseException {
    public EventResponseException(String internalMessage, String publicMessage, int status) {
        super(internalMessage, publicMessage, null, status);
    }
}
