/*
 * Keys looked up in system configuration. AccessClientLocalConfiguration reads the
 * rtfs.accessClient keys and applies its own defaults when a key is absent.
 */
package org.jalrenor.rtfs.authentication.access;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConstantValues {

    public static final String SHARED_NODE_ID = "shared.node.id";
    public static final String RTFS_ROUTER_HOST = "router.host";

    /**
     * Milliseconds, unlike the timeouts, which are seconds.
     */
    public static final String ACCESS_CLIENT_WAIT_JOIN_MILLIS = "rtfs.accessClient.waitJoinMillis";
    public static final String ACCESS_CLIENT_MAX_JOIN_RETRIES = "rtfs.accessClient.maxJoinRetries";
    public static final String ACCESS_CLIENT_SOCKET_TIMEOUT_SECS = "rtfs.accessClient.socketTimeoutSecs";
    public static final String ACCESS_CLIENT_CONNECTION_TIMEOUT_SECS = "rtfs.accessClient.connectionTimeoutSecs";
    /**
     * Read as a whole number of minutes.
     */
    public static final String ACCESS_CLIENT_TOKEN_CACHE_EXPIRATION = "rtfs.accessClient.tokensCache.expirationMinutes";
}
