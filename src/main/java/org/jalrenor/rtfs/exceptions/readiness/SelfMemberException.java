/*
 * Subtype of RtfsReadyException, built from a message alone or from a message plus cause.
 */
package org.jalrenor.rtfs.exceptions.readiness;

public class SelfMemberException extends RtfsReadyException {
    public SelfMemberException(String message) {
        super(message);
    }

    public SelfMemberException(String message, Throwable cause) {
        super(message, cause);
    }
}
