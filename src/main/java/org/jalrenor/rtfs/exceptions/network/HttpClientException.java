/*
 * Checked exception for HTTP client failures, optionally wrapping the underlying cause.
 */
package org.jalrenor.rtfs.exceptions.network;

public class HttpClientException extends Exception {

    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
