/*
 * Stand-in for the maker's JSON helper library: the unchecked error JsonUtils raises. Its message
 * leaves out the JSON text, which may hold secrets.
 */
package org.jalrenor.common;

public class JsonSensitiveDataException extends RuntimeException {

    public JsonSensitiveDataException(String message, Throwable cause) {
        super(message + ": " + cause.getClass().getSimpleName(), cause);
    }
}
