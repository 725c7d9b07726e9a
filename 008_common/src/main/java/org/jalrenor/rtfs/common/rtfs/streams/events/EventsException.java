package org.jalrenor.rtfs.common.rtfs.streams.events;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

/**
 * Carries an internal message and a public message, both passed unchanged to the parent.
 */
public class EventsException extends ArtifactoryFederationException {
    public EventsException(String internalMessage, String publicMessage) {
        super(internalMessage, publicMessage);
    }

    public EventsException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }
}
