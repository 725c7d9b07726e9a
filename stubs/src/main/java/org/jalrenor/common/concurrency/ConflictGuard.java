/*
 * Stand-in for the maker's concurrency library: the lock on one key.
 */
package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

public interface ConflictGuard {

    /**
     * Waits up to the timeout for the lock; a timeout of 0 tries once.
     *
     * @return true if this guard now holds the lock.
     */
    boolean tryToLock(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * Releases the lock if this guard holds it.
     */
    void unlock();
}
