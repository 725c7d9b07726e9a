/*
 * Federation exception for batch failures, always built with an internal message, a public message
 * and a cause.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class BatchException extends ArtifactoryFederationException {
    public BatchException(String internalMessage, String publicMessage, Throwable throwable) {
        super(internalMessage, publicMessage, throwable);
    }
}
