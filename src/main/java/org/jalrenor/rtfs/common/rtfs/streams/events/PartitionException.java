/*
 * Thrown when creating a partition fails, passing the internal message, public message and cause
 * unchanged to the parent.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class PartitionException extends ArtifactoryFederationException {
    public PartitionException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }
}
