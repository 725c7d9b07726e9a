/*
 * Import states of a tenant move, ending in completed or failed.
 */
package org.jalrenor.rtfs.dto.tenant.snapshot;

public enum TenantMoveStatus {
    NOT_STARTED,
    IMPORT_IN_PROGRESS,
    IMPORT_COMPLETED,
    IMPORT_FAILED
}
