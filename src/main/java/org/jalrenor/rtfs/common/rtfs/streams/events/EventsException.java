package org.jalrenor.rtfs.common.rtfs.streams.events;

import org.jalrenor.rtfs.common.ArtifactoryFederationResponseException;

/**
 * Carries an internal message and a public message, both passed unchanged to the parent, and the
 * HTTP status that answers it: 500 unless the request itself is refused.
 */
public class EventsException extends ArtifactoryFederationResponseException {
    public EventsException(String internalMessage, String publicMessage) {
        this(internalMessage, publicMessage, 500);
    }

    public EventsException(String internalMessage, String publicMessage, int status) {
        super(internalMessage, publicMessage, null, status);
    }

    public EventsException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause, 500, null);
    }
}
