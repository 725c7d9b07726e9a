/*
 * Stand-in for the maker's concurrency library: a family of locks, one per key.
 */
package org.jalrenor.common.concurrency;

public interface ConflictsGuard<K> {

    /**
     * Each call gives a new guard on the key; two guards on one key exclude each other.
     */
    ConflictGuard getLock(K key);
}
