/*
 * Checked base of the readiness exceptions; it is separate from MigrationException, so neither
 * catch covers the other.
 */
package org.jalrenor.rtfs.exceptions.readiness;

public class RtfsReadyException extends Exception {
    public RtfsReadyException(String message) {
        super(message);
    }

    public RtfsReadyException(String message, Throwable cause) {
        super(message, cause);
    }
}
