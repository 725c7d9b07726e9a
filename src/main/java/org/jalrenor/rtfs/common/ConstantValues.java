/*
 * Gathers configuration property keys and fixed defaults for the service in one holder that cannot
 * be instantiated. Most keys come in two spellings, a plain one and one prefixed with jf. The
 * numeric and path values are compile-time constants rather than settings read from configuration.
 */
package org.jalrenor.rtfs.common;

import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The private constructor keeps the class a pure constant holder.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConstantValues {
    public static final String SHARED_JFROGURL = "shared.jfrogUrl";
    public static final String RTFS_MULTITENANT_ENABLED = "rtfs.multitenant.enabled";
    public static final String RTFS_REGISTER_TO_ROUTER = "rtfs.register.to.router";
    public static final String SHARED_RUNTIME_SAAS = "shared.runtime.isSaas";
    public static final String JF_PRODUCT_HOME = "jf.product.home";
    public static final int DEFAULT_GRPC_MAX_INBOUND_METADATA_SIZE = 8192;

    /**
     * Each key in this group has a jf.-prefixed counterpart below, such as rtfs.baseUrl and
     * jf.rtfs.baseUrl.
     */
    public static final String RTFS_REST_PORT = "rtfs.http.port";
    public static final String RTFS_GRPC_PORT = "rtfs.grpc.port";
    public static final String BASE_URL = "rtfs.baseUrl";
    public static final String JF_BASE_URL = "jf.rtfs.baseUrl";
    public static final String JF_SHARED_JFROGURL = "jf.shared.jfrogUrl";
    public static final String JF_RTFS_REGISTER_TO_ROUTER = "jf.rtfs.register.to.router";
    public static final String JF_SECURITY_JOIN_KEY = "jf.shared.security.joinKey";
    public static final int DEFAULT_REST_PORT = 8085;
    public static final int DEFAULT_GRPC_PORT = 7985;
    public static final String CONTEXT_PATH = "/rtfs";
    public static final String SERVICE_NAME = "rtfs";
    public static final String SERVICE_ID_PREFIX = "jfrtfs";

    /**
     * Database connection keys, again paired with jf.-prefixed spellings, for example
     * rtfs.database.url and jf.rtfs.database.url.
     */
    public static final String RTFS_DATABASE_TYPE = "rtfs.database.type";
    public static final String RTFS_DATABASE_DRIVER = "rtfs.database.driver";
    public static final String RTFS_DATABASE_URL = "rtfs.database.url";
    public static final String RTFS_DATABASE_USER = "rtfs.database.username";
    public static final String RTFS_DATABASE_PASS = "rtfs.database.password";
    public static final String JF_RTFS_DATABASE_TYPE = "jf.rtfs.database.type";
    public static final String JF_RTFS_DATABASE_DRIVER = "jf.rtfs.database.driver";
    public static final String JF_RTFS_DATABASE_URL = "jf.rtfs.database.url";
    public static final String JF_RTFS_DATABASE_USER = "jf.rtfs.database.username";
    public static final String JF_RTFS_DATABASE_PASS = "jf.rtfs.database.password";
    /**
     * Sync tuning is fixed in code; the underscore in 400_000L is only digit grouping and gives
     * four hundred thousand.
     */
    public static final boolean SYNC_IN_MEMORY_SORT_ENABLED = true;
    public static final long SYNC_AMOUNT_OF_ENTRIES_IN_FILE = 400_000L;
    public static final int SYNC_OUTER_AMOUNT_OF_THREADS = 10;
    /**
     * An absolute path ending in a slash, unlike the other string constants here, which are
     * property keys.
     */
    public static final String FULL_SYNC_DIR_PATH = "/tmp/work/fullSync/";
    public static final String FULL_SYNC_BATCH_SIZE = "rtfs.full.sync.batch.size";
    /**
     * Fixed thread counts; changing them needs a rebuild, since no property key backs them.
     */
    public static final int HEARTBEAT_THREADS_AMOUNT = 3;
    public static final int JOBS_THREADS_AMOUNT = 5;
    public static final int SHIFT_EVENTS_JOBS_THREADS_AMOUNT = 3;
    /**
     * Lease time of the JVM lock, 8 hours
     */
    public static final long JVM_LOCK_LEASE_TIME_MS = TimeUnit.HOURS.toMillis(8);

    public static final String JF_ACCESS_PLATFORM_CONFIG_RESERVED = "platform_config_reserved";
}
