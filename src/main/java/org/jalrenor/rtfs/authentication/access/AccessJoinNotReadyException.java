package org.jalrenor.rtfs.authentication.access;

/**
 * The application is not fully joined to Access yet.
 */
public class AccessJoinNotReadyException extends AccessClientException {

    public AccessJoinNotReadyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Null cause: not being joined yet is reported without an underlying error.
     */
    public AccessJoinNotReadyException(String message) {
        this(message, null);
    }
}
