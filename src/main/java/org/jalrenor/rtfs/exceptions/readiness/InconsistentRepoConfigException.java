/*
 * Readiness failure for inconsistent repository configuration, built from a message alone or a
 * message plus cause, both passed to RtfsReadyException.
 */
package org.jalrenor.rtfs.exceptions.readiness;

public class InconsistentRepoConfigException extends RtfsReadyException {
    public InconsistentRepoConfigException(String message) {
        super(message);
    }

    public InconsistentRepoConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
