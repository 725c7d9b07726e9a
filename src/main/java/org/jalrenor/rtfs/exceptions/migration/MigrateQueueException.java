/*
 * Checked migration failure for queue migration, carrying a message and cause.
 */
package org.jalrenor.rtfs.exceptions.migration;

public class MigrateQueueException extends MigrationException {
    public MigrateQueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
