/*
 * Signals a failure while migrating a queue, wrapping a message and its underlying cause.
 */
package org.jalrenor.rtfs.exceptions;

public class MigrateQueueException extends MigrationException {
    public MigrateQueueException(String errorMessage, Throwable e) {
        super(errorMessage, e);
    }
}
