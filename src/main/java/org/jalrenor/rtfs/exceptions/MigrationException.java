/*
 * Checked root of the migration exception types, keeping a message together with its cause.
 */
package org.jalrenor.rtfs.exceptions;

public class MigrationException extends Exception {
    public MigrationException(String errorMessage, Throwable e) {
        super(errorMessage, e);
    }
}
