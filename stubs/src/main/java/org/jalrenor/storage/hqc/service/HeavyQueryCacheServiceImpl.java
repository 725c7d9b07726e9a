/*
 * Stand-in for the maker's storage library: the heavy query cache over its store. Results are
 * kept as JSON. While one caller computes an entry, others with the same key wait for it, for up to
 * the cache's lock period, on the lock of that key. A store that fails is logged and skipped.
 */
package org.jalrenor.storage.hqc.service;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.storage.hqc.dao.HeavyQueryCacheDao;
import org.jalrenor.storage.hqc.model.HeavyQueryCache;

@Slf4j
public class HeavyQueryCacheServiceImpl implements HeavyQueryCacheService {

    private final HeavyQueryCacheDao dao;
    private final Supplier<ConflictsGuard<String>> conflictsGuard;

    public HeavyQueryCacheServiceImpl(HeavyQueryCacheDao dao, Supplier<ConflictsGuard<String>> conflictsGuard) {
        this.dao = dao;
        this.conflictsGuard = conflictsGuard;
    }

    @Override
    public Object get(HeavyQueryCache cache, String key, Class<?> resultType, HeavyQuery query) throws Throwable {
        Optional<String> kept = read(cache, key);
        if (kept.isPresent()) {
            return JsonUtils.getInstance().readValue(kept.get(), resultType);
        }
        ConflictGuard lock = conflictsGuard.get().getLock(cache.hqcType() + ":" + key);
        boolean locked = lock.tryToLock(cache.threadLockPeriod(), TimeUnit.SECONDS);
        try {
            kept = locked ? read(cache, key) : Optional.empty();
            if (kept.isPresent()) {
                return JsonUtils.getInstance().readValue(kept.get(), resultType);
            }
            long start = System.currentTimeMillis();
            Object result = query.run();
            long duration = System.currentTimeMillis() - start;
            if (result != null && duration >= cache.minCallableDurationMillis()) {
                long expiry = Math.min(cache.expiryUpperBound(), Math.max(cache.expiryLowerBound(), duration * cache.expiryFactor()));
                write(cache, key, JsonUtils.getInstance().writeValueAsString(result), Instant.now().plusMillis(expiry));
            }
            return result;
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    private Optional<String> read(HeavyQueryCache cache, String key) {
        try {
            return dao.get(cache.hqcType(), key);
        } catch (SQLException e) {
            log.warn("Failed to read the heavy query cache {}:{}: {}", cache.hqcType(), key, e.getMessage());
            return Optional.empty();
        }
    }

    private void write(HeavyQueryCache cache, String key, String value, Instant expiresAt) {
        try {
            dao.put(cache.hqcType(), key, value, expiresAt);
        } catch (SQLException e) {
            log.warn("Failed to write the heavy query cache {}:{}: {}", cache.hqcType(), key, e.getMessage());
        }
    }
}
