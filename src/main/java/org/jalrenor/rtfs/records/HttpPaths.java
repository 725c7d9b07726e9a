/*
 * Collects relative endpoint paths as string constants. Each one starts with a slash and none ends
 * with one, so it can be appended directly to a base URL. PathUtils appends ENABLE_RTFS to the
 * trimmed platform URL to build the RTFS base path that it pings.
 */
package org.jalrenor.rtfs.records;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The private no-argument constructor stops the holder from being instantiated, so only the static
 * constants are reachable.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpPaths {
    public static final String FEDERATION_API = "/api/federation";
    public static final String QUEUE_RESET = "/queue/reset";
    public static final String MIGRATION_STATUS = "/migration";
    public static final String FEDERATED_REPO_CONFIG_INFO = "/federatedRepoConfigInfo";
    public static final String ENABLE_RTFS = "/rtfs";
    public static final String PING_RTFS = "/ping";
    public static final String MIGRATION_STATUS_VERBOSE = "/migration/status/verbose";
    public static final String INCONSISTENT_REPOS = "/inconsistentRepos";
    public static final String QUEUE_STATUSES = "/queue/statuses";
    public static final String QUEUE_STATUS = "/queue/status";
    public static final String IMPORT_CONFIG = "/import/config";
    public static final String TENANT_CLEANUP = "/tenantCleanup";
    public static final String LAST_ID_IN_SYSTEM = "/lastIdInSystem";
    public static final String QUEUE_STOP = "/queue/stop";
    public static final String QUEUE_REMAINING = "/queue/remaining";
}
