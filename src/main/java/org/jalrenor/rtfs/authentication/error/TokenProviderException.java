/*
 * Wraps a failure to get an authentication token, always taking a cause alongside the internal
 * message and a fixed message.
 */
package org.jalrenor.rtfs.authentication.error;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class TokenProviderException extends ArtifactoryFederationException {
    public TokenProviderException(String internalErrorMessage, Throwable cause) {
        super(internalErrorMessage, "Failed getting authentication token", cause);
    }
}
