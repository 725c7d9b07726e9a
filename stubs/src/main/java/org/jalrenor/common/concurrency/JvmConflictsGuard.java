/*
 * Stand-in for the maker's concurrency library: locks held in this JVM. A lock not released within
 * its lease counts as free again, so a holder that never unlocks blocks others for the lease only.
 */
package org.jalrenor.common.concurrency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class JvmConflictsGuard<K> implements ConflictsGuard<K> {

    private static final long RETRY_INTERVAL_MS = 10;

    private final long leaseMs;
    private final Map<K, Holder> holders = new ConcurrentHashMap<>();

    public JvmConflictsGuard(long leaseMs) {
        this.leaseMs = leaseMs;
    }

    @Override
    public ConflictGuard getLock(K key) {
        return new JvmConflictGuard(key);
    }

    private record Holder(ConflictGuard guard, long leaseEnd) {
    }

    private class JvmConflictGuard implements ConflictGuard {
        private final K key;

        JvmConflictGuard(K key) {
            this.key = key;
        }

        @Override
        public boolean tryToLock(long timeout, TimeUnit unit) throws InterruptedException {
            long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
            while (true) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                long now = System.currentTimeMillis();
                Holder holder = holders.compute(key, (k, current) ->
                        current == null || current.leaseEnd() <= now ? new Holder(this, now + leaseMs) : current);
                if (holder.guard() == this) {
                    return true;
                }
                if (now >= deadline) {
                    return false;
                }
                Thread.sleep(Math.min(RETRY_INTERVAL_MS, deadline - now));
            }
        }

        @Override
        public void unlock() {
            holders.computeIfPresent(key, (k, current) -> current.guard() == this ? null : current);
        }
    }
}
