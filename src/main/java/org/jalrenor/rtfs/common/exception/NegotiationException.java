package org.jalrenor.rtfs.common.exception;

import lombok.Getter;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

/**
 * A repo's configuration could not be negotiated with its members' metadata.
 */
@Getter
public class NegotiationException extends ArtifactoryFederationException {
    /**
     * The conflicts found, as JSON; null when the failure is of another kind.
     */
    private final String conflicts;

    public NegotiationException(String internalMessage, String publicMessage) {
        this(internalMessage, publicMessage, null);
    }

    public NegotiationException(String internalMessage, String publicMessage, String conflicts) {
        super(internalMessage, publicMessage);
        this.conflicts = conflicts;
    }
}
