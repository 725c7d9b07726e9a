/*
 * Stand-in for the maker's storage library: the connection pool that holds database locks, on the
 * service's database.
 */
package org.jalrenor.storage.concurrency;

import org.jalrenor.storage.DbProperties;

/**
 * @param connectionTimeoutSeconds how long taking a lock waits for a free connection
 * @param maxConnections           the pool's size, so also the most locks held at once
 * @param minIdleConnections       connections kept open while no lock is held
 */
public record NativeDbDatasourceConfig(DbProperties dbProperties, long connectionTimeoutSeconds,
                                       long maxConnections, int minIdleConnections) {
}
