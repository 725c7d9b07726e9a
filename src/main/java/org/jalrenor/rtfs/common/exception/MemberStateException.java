/*
 * An exception of the federation family with separate internal and public messages.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class MemberStateException extends ArtifactoryFederationException {

    public MemberStateException(String internalMessage, String publicMessage) {
        super(internalMessage, publicMessage);
    }

    /**
     * This form also keeps the cause.
     */
    public MemberStateException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }
}
