/*
 * A failure about the remote platforms this service knows, such as looking one up by id; it
 * carries no cause.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class JpdManagementException extends ArtifactoryFederationException {
    public JpdManagementException(String internalMessage, String publicMessage) {
        super(internalMessage, publicMessage);
    }
}
