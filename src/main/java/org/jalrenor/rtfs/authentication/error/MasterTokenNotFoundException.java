/*
 * Signals that no master token could be found, passing the caller's internal message, a fixed
 * message and an optional cause to the federation exception base.
 */
package org.jalrenor.rtfs.authentication.error;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

/**
 * An exception thrown when cannot find master token in the system.
 */
public class MasterTokenNotFoundException extends ArtifactoryFederationException {

    /**
     * Both constructors pass this as the fixed second message.
     */
    private static final String MASTER_TOKEN_MISSING_ERROR = "Master token missing";

    public MasterTokenNotFoundException(String internalMessage) {
        super(internalMessage, MASTER_TOKEN_MISSING_ERROR);
    }

    public MasterTokenNotFoundException(String internalMessage, Throwable cause) {
        super(internalMessage, MASTER_TOKEN_MISSING_ERROR, cause);
    }
}
