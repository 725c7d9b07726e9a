/*
 * Four named migration plans; no behaviour is attached to these constants.
 */
package org.jalrenor.rtfs;

public enum MigrationPlan {
    RT_TO_RTFS,
    RTFS_TO_RT,
    RTFS_TO_RTFS,
    RTFS_IMPORT_CONFIG;
}
