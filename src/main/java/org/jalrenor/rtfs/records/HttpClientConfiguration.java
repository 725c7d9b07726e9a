/*
 * Groups the HTTP client's connection pool, timeout, retry and verbose logging settings into one
 * immutable value.
 */
package org.jalrenor.rtfs.records;

public record HttpClientConfiguration (
        int maxTotalConnections,
        int maxConnectionsPerRoute,
        int socketTimeout,
        int connectionPoolTTL,
        int retryCount,
        boolean verboseMode
) {}
