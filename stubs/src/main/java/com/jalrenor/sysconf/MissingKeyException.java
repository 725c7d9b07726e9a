/*
 * Stand-in for the maker's system configuration library: thrown when a required key has no value.
 */
package com.jalrenor.sysconf;

public class MissingKeyException extends RuntimeException {

    public MissingKeyException(String key) {
        super("Missing configuration key: " + key);
    }
}
