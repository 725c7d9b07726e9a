/*
 * Federation exception for synchronization failures; the two constructors differ only in whether a
 * cause is passed on to the base class.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class SyncException extends ArtifactoryFederationException {

    public SyncException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }

    public SyncException(String internalMessage, String publicMessage) {
        super(internalMessage, publicMessage);
    }
}
