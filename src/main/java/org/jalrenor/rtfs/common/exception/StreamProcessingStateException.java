/*
 * Federation exception for stream-processing state errors, built only with internal and public
 * messages plus the triggering cause.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class StreamProcessingStateException extends ArtifactoryFederationException {

    public StreamProcessingStateException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }
}
