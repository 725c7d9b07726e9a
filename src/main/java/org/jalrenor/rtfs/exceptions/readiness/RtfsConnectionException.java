/*
 * Subtype of RtfsReadyException for connection failures, built with or without an underlying
 * cause.
 */
package org.jalrenor.rtfs.exceptions.readiness;

public class RtfsConnectionException extends RtfsReadyException {
    public RtfsConnectionException(String message) {
        super(message);
    }

    public RtfsConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
