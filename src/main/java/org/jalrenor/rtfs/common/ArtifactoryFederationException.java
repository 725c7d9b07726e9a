package org.jalrenor.rtfs.common;

import lombok.Getter;

/**
 * Base exception thrown by Artifactory Federation
 * Takes in the internal and public messages, the public one will be shown to the user
 */
@Getter
public class ArtifactoryFederationException extends Exception {

    private final String internalMessage;

    /**
     * getMessage() returns the public message, so logs using it or toString() show only the public
     * text; the internal text comes from getInternalMessage().
     */
    public ArtifactoryFederationException(String internalMessage, String publicMessage) {
        super(publicMessage);
        this.internalMessage = internalMessage;
    }

    public ArtifactoryFederationException(String internalMessage, String publicMessage, Throwable cause) {
        super(publicMessage, cause);
        this.internalMessage = internalMessage;
    }

    /**
     * Same value as getMessage(), under a name that pairs it with getInternalMessage().
     */
    public String getPublicMessage() {
        return this.getMessage();
    }
}
