/*
 * Federation exception for lockable-method failures, always built with internal and public
 * messages and the underlying cause.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class LockableMethodException extends ArtifactoryFederationException {

    public LockableMethodException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }
}
