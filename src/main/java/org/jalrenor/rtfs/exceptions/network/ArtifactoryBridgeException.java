/*
 * Bridge failure for Artifactory calls; catchable as ServiceBridgeException or MigrationException.
 */
package org.jalrenor.rtfs.exceptions.network;

public class ArtifactoryBridgeException extends ServiceBridgeException {

    public ArtifactoryBridgeException(String message, Throwable cause) {
        super(message, cause);
    }
}
