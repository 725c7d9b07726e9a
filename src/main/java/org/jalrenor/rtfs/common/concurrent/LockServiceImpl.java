package org.jalrenor.rtfs.common.concurrent;

import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.exception.LockableMethodException;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.concurrency.NativeDbConflictsGuard;
import org.jalrenor.storage.concurrency.NativeDbDatasourceConfig;
import org.jalrenor.storage.concurrency.NativeDbLocksProvider;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class LockServiceImpl implements LockService
{
    @Getter(AccessLevel.PROTECTED)
    private NativeDbLocksProvider nativeDbLocksProvider;

    public LockServiceImpl(DbProperties dbProperties)
    {
        nativeDbLocksProvider = new NativeDbLocksProvider(new NativeDbDatasourceConfig(
                dbProperties,
                4L,
                64L,
                1));
    }

    /**
     * Within the distributed locking the category is the part that compartmentalizes the locks, and allows using
     * the same keys without interference.
     *
     * @param category The lock is governed by a category key.
     * @return The conflict guard that holds all of the key locks within this category.
     */
    @Override
    public ConflictsGuard<String> getConflictsGuard(String category) {
        // Builds a new guard on every call; locks live in the database, not in this object.
        return new NativeDbConflictsGuard(nativeDbLocksProvider, category);
    }

    @Override
    public void runWithLock(String category, String key, LockedRunnable runnable) throws LockableMethodException {
        // The guard is fetched before the try, so failures here are not wrapped in
        // LockableMethodException.
        ConflictGuard conflictsGuard = getConflictsGuard(category).getLock(key);

        try {
            //If the lock is taken, the thread won't wait to take it.
            if (conflictsGuard.tryToLock(0, TimeUnit.SECONDS)) {
                log.debug("Starting execution of the runnable: {}, lock acquired", runnable.getClass());
                runnable.run();
                // Reached only when run() returns normally; a throwing run() is unlocked in the
                // catch below.
                conflictsGuard.unlock();
            } else {
                log.debug("Skipping execution of the runnable: {}, lock not acquired", runnable.getClass());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and swallows the interruption, so the caller sees a
            // normal return.
            Thread.currentThread().interrupt();
            String errorMessage = "Thread interrupted when executing runnable: " + key;
            log.error(errorMessage);
            log.debug("Details: ", e);
        } catch (Exception e) {
            String errorMessage = String.format("Error occurred while preforming the runnable with category: %s and key: %s, releasing lock ", category, key);
            conflictsGuard.unlock();

            // Keeps the runnable's public message for users and appends its internal message to
            // the lock context.
            if (e instanceof ArtifactoryFederationException fedException) {
                throw new LockableMethodException(errorMessage + fedException.getInternalMessage(),
                        fedException.getPublicMessage(), e);
            }
            // Other exceptions have no public text, so the lock context serves as both messages.
            throw new LockableMethodException(errorMessage, errorMessage, e);
        }
    }
}
