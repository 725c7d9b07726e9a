/*
 * Unchecked exception for access failures; the bridge wraps the underlying error as its cause.
 */
package org.jalrenor.rtfs.authentication.access;

public class AccessClientException extends RuntimeException {

    public AccessClientException(String message) {
        super(message);
    }

    public AccessClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
