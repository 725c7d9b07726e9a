/*
 * Checked exception holding a message and cause for migration failures.
 */
package org.jalrenor.rtfs;

public class MigrationException extends Exception {
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
