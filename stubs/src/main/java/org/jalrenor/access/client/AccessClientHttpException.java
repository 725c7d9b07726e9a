/*
 * Stand-in for the maker's Access client library: an unchecked failure of a call to Access.
 */
package org.jalrenor.access.client;

public class AccessClientHttpException extends RuntimeException {

    public AccessClientHttpException(String message) {
        super(message);
    }
}
