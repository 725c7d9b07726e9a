/*
 * Exception that BaseStreamer.fillFile may throw; it hands an internal message, a public message
 * and a cause straight to its superclass constructor.
 */
package org.jalrenor.rtfs.exceptions;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class InMemorySorterException extends ArtifactoryFederationException {

    public InMemorySorterException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }

}
