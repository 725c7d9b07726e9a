package org.jalrenor.rtfs.common.concurrent;

import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.rtfs.common.exception.LockableMethodException;

/**
 * Locks are named by a category plus a key, so the same key in two categories gives two separate
 * locks.
 */
public interface LockService {
    ConflictsGuard<String> getConflictsGuard(String category);
    /**
     * Runs the runnable object that implements the lockable method, while using a global id and category shared
     * between the JVMs.
     *
     * @param category The lock is governed by a category key.
     * @param key      The lock key is governed by a key.
     * @throws LockableMethodException The exception that's thrown if the runnable fails while holding the lock.
     */
    void runWithLock(String category, String key, LockedRunnable runnable) throws LockableMethodException;
}
