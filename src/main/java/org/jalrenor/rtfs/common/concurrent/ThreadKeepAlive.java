package org.jalrenor.rtfs.common.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * Stores the thread keep alive timeout with its time units
 */
public record ThreadKeepAlive(
        TimeUnit keepAliveTimeoutTimeUnit,
        long keepAliveTimeout
) {
}
