/*
 * Stand-in for the maker's storage library: database locks of one category, one per key, that
 * exclude each other across JVMs.
 */
package org.jalrenor.storage.concurrency;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;

@Slf4j
public class NativeDbConflictsGuard implements ConflictsGuard<String> {

    private final NativeDbLocksProvider provider;
    private final String category;
    private final int leaseSeconds;

    public NativeDbConflictsGuard(NativeDbLocksProvider provider, String category) {
        this(provider, category, 0);
    }

    /**
     * @param leaseSeconds a held lock is freed once its holder has done nothing on it for this
     *                     long; 0 keeps it until unlock or the holder's end
     */
    public NativeDbConflictsGuard(NativeDbLocksProvider provider, String category, int leaseSeconds) {
        this.provider = provider;
        this.category = category;
        this.leaseSeconds = leaseSeconds;
    }

    @Override
    public ConflictGuard getLock(String key) {
        return new NativeDbConflictGuard(key);
    }

    private class NativeDbConflictGuard implements ConflictGuard {
        private final String key;
        private Connection holder;

        NativeDbConflictGuard(String key) {
            this.key = key;
        }

        @Override
        public synchronized boolean tryToLock(long timeout, TimeUnit unit) throws InterruptedException {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (holder != null) {
                return true;
            }
            try {
                holder = provider.lock(category, key, unit.toMillis(timeout), leaseSeconds);
            } catch (SQLException e) {
                throw new IllegalStateException("Failed to take the lock " + category + ":" + key, e);
            }
            return holder != null;
        }

        @Override
        public synchronized void unlock() {
            if (holder == null) {
                return;
            }
            try {
                provider.release(holder);
            } catch (SQLException e) {
                log.warn("Failed to release the lock {}:{} cleanly, its session ends with the connection: {}",
                        category, key, e.getMessage());
            } finally {
                holder = null;
            }
        }
    }
}
