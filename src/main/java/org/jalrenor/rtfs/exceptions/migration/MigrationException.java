/*
 * Checked base of the migration exceptions; callers must catch or declare it.
 */
package org.jalrenor.rtfs.exceptions.migration;

public class MigrationException extends Exception {
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
