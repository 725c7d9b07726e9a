/*
 * Thrown when the repository manager could not be told a member's new URL, keeping the failed call
 * as its cause.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class ChangeFederatedUrlException extends ArtifactoryFederationException {
    public ChangeFederatedUrlException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }
}
