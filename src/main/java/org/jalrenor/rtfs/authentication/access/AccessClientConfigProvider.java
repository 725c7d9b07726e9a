/*
 * Supplies connection timeouts, join retry settings, node identity, router and access URLs, the
 * join key and the token cache lifetime.
 */
package org.jalrenor.rtfs.authentication.access;

import java.time.Duration;

public interface AccessClientConfigProvider {
    Duration getSocketTimeout();

    Duration getConnectionTimeout();

    int getMaxJoinRetries();

    Duration getWaitJoinDuration();

    String getNodeId();

    String getRouterUrl();

    String getAccessJoinKey();

    String getAccessUrl();

    Duration getCacheExpiration();
}
