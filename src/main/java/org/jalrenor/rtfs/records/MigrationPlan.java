/*
 * Enumerates the plans a migration run can select; the command line accepts these constant names
 * as written.
 */
package org.jalrenor.rtfs.records;

public enum MigrationPlan {
    RT_TO_RTFS,
    RTFS_TO_RT,
    RTFS_TO_RTFS,
    RTFS_IMPORT_CONFIG,
}
