/*
 * Checked migration failure for tenant cleanup, carrying a message and cause.
 */
package org.jalrenor.rtfs.exceptions.migration;

public class CleanupTenantException extends MigrationException {
    public CleanupTenantException(String message, Throwable cause) {
        super(message, cause);
    }
}
