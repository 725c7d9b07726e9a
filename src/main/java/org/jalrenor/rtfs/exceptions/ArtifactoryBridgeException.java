/*
 * Signals a failed Artifactory bridge call, carrying the message and cause up through
 * ServiceBridgeException.
 */
package org.jalrenor.rtfs.exceptions;

public class ArtifactoryBridgeException extends ServiceBridgeException {
    public ArtifactoryBridgeException(String errorMessage, Throwable e) { super(errorMessage, e); }
}
