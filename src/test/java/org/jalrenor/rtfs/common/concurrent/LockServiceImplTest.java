/*
 * Unit tests for LockServiceImpl.runWithLock and getConflictsGuard, run against a Mockito spy so
 * each test can stub getConflictsGuard to return a guard with controlled lock behaviour while the
 * rest of the service stays real. The guard's getLock yields a ConflictGuard whose tryToLock
 * result picks the branch under test: true, false, or an InterruptedException. Each test then
 * checks either the single log line written for that branch, or that a failing runnable ends in
 * LockableMethodException with the lock released. BaseLifecycleTestConfiguration sets the database
 * type and home directory system properties before all tests.
 */
package org.jalrenor.rtfs.common.concurrent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.lang.reflect.Field;
import java.util.List;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.TestLoggerAppender;
import org.jalrenor.rtfs.common.exception.LockableMethodException;
import org.jalrenor.storage.concurrency.NativeDbConflictsGuard;
import org.jalrenor.storage.concurrency.NativeDbLocksProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Spy;
import org.mockito.junit.jupiter.MockitoExtension;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith({BaseLifecycleTestConfiguration.class, MockitoExtension.class})
class LockServiceImplTest {

    // MockitoExtension builds this through the no-argument constructor and wraps it as a spy, so
    // unstubbed methods run their real code and stubbed ones return what the test sets.
    @Spy
    private LockServiceImpl lockService;

    // JUnit's default per-method lifecycle gives each test a new instance, so this collector
    // starts empty in every test; the event-count assertions depend on that.
    private final TestLoggerAppender appender = new TestLoggerAppender();

    @Test
    void testGetConflictsGuard() throws NoSuchFieldException, IllegalAccessException {
        // On a spy, when(...) already invokes the real method once while stubbing;
        // thenCallRealMethod keeps the real guard construction for the call checked below.
        when(lockService.getConflictsGuard("category")).thenCallRealMethod();

        NativeDbConflictsGuard conflictsGuard = (NativeDbConflictsGuard)lockService.getConflictsGuard("category");
        // The private category and provider fields are read by reflection, so renaming either
        // field in NativeDbConflictsGuard breaks this test.
        Field category = NativeDbConflictsGuard.class.getDeclaredField("category");
        category.setAccessible(true);
        assertEquals("category", category.get(conflictsGuard));

        Field provider = NativeDbConflictsGuard.class.getDeclaredField("provider");
        provider.setAccessible(true);
        // The guard must hold a provider equal to the one the service returns from
        // getNativeDbLocksProvider.
        assertEquals(lockService.getNativeDbLocksProvider(), provider.get(conflictsGuard));
    }

    @Test
    void testRunWithLock() throws LockableMethodException {
        // Attaching the appender to the LockServiceImpl logger at DEBUG captures the debug line
        // runWithLock writes when it runs or skips the runnable.
        Logger log = (Logger) LoggerFactory.getLogger(LockServiceImpl.class);
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.start();
        log.setLevel(Level.DEBUG);
        log.addAppender(appender);

        // WorkingConflictsGuard hands out locks whose tryToLock returns true, which drives
        // runWithLock down the path that runs the runnable.
        when(lockService.getConflictsGuard(any())).thenReturn(new WorkingConflictsGuard(mock(NativeDbLocksProvider.class), "category"));

        lockService.runWithLock("a", "b", mock(LockedRunnable.class));
        // verify log is triggered once with starting execution debug level
        List<ILoggingEvent> loggedEvents = appender.getLoggedEvents();

        // Exactly one event is expected: the start message, with nothing else logged at DEBUG or
        // above.
        assertEquals(1, loggedEvents.size());
        assertTrue(loggedEvents.get(0).getMessage().contains("Starting execution of the runnable: "));
    }

    @Test
    void testRunWithLockAlreadyLocked() throws LockableMethodException, InterruptedException {
        Logger log = (Logger) LoggerFactory.getLogger(LockServiceImpl.class);
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.start();
        log.setLevel(Level.DEBUG);
        log.addAppender(appender);

        NativeDbConflictsGuard nativeDbConflictsGuard = mock(NativeDbConflictsGuard.class);
        ConflictGuard conflictGuard = mock(ConflictGuard.class);

        // A tryToLock answer of false simulates a lock held elsewhere, so the runnable should be
        // skipped and only the skip message logged.
        when(nativeDbConflictsGuard.getLock(anyString())).thenReturn(conflictGuard);
        when(conflictGuard.tryToLock(anyLong(), any())).thenReturn(false);
        when(lockService.getConflictsGuard(any())).thenReturn(nativeDbConflictsGuard);

        lockService.runWithLock("a", "b", mock(LockedRunnable.class));
        // verify log is triggered once with skipping execution debug level
        List<ILoggingEvent> loggedEvents = appender.getLoggedEvents();

        assertEquals(1, loggedEvents.size());
        assertTrue(loggedEvents.get(0).getMessage().contains("Skipping execution of the runnable: "));
    }

    @Test
    void testRunWithLockInterrupted() throws LockableMethodException {
        Logger log = (Logger) LoggerFactory.getLogger(LockServiceImpl.class);
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.start();
        // The ERROR level filters out the debug start and skip messages, leaving only the error
        // logged for the interruption.
        log.setLevel(Level.ERROR);
        log.addAppender(appender);

        // ThrowingConflictsGuard makes tryToLock throw InterruptedException; runWithLock is
        // expected to log it and return normally, since no exception is asserted here.
        when(lockService.getConflictsGuard(any())).thenReturn(new ThrowingConflictsGuard(mock(NativeDbLocksProvider.class), "category"));

        lockService.runWithLock("a", "b", mock(LockedRunnable.class));
        // verify log is triggered once with InterruptedException error level
        List<ILoggingEvent> loggedEvents = appender.getLoggedEvents();

        assertEquals(1, loggedEvents.size());
        // The message names the key argument "b", not the category "a".
        assertEquals("Thread interrupted when executing runnable: b", loggedEvents.get(0).getMessage());
    }

    @Test
    void testRunWithLockArtifactoryFederationExceptionThrown() throws Exception {
        // Test that LockableMethodException is thrown and the lock released when the runnable throws ArtifactoryFederationException
        NativeDbConflictsGuard nativeDbConflictsGuard = mock(NativeDbConflictsGuard.class);
        ConflictGuard conflictGuard = mock(ConflictGuard.class);
        LockedRunnable runnable = mock(LockedRunnable.class);

        // With the class form of doThrow, Mockito creates the exception instance itself when run()
        // is called.
        doThrow(ArtifactoryFederationException.class).when(runnable).run();
        when(nativeDbConflictsGuard.getLock(anyString())).thenReturn(conflictGuard);
        // Because tryToLock answers true, the lock counts as taken and must be released after the
        // runnable fails.
        when(conflictGuard.tryToLock(anyLong(), any())).thenReturn(true);
        when(lockService.getConflictsGuard(any())).thenReturn(nativeDbConflictsGuard);
        when(lockService.getConflictsGuard(any())).thenReturn(nativeDbConflictsGuard);

        LockableMethodException lockableMethodException = assertThrows(LockableMethodException.class, () -> {
            lockService.runWithLock("a", "b", runnable);
        });

        // verify with no count requires unlock to be called exactly once.
        verify(conflictGuard).unlock();

        // This is a substring match on the service's internal message, so changing that wording in
        // LockServiceImpl breaks the test; the message must name category a and key b.
        assertTrue(lockableMethodException.getInternalMessage().contains(
                "Error occurred while preforming the runnable with category: a and key: b, releasing lock"));
    }

    @Test
    void testRunWithLockRuntimeThrown() throws Exception {
        // Test that LockableMethodException is thrown and the lock released when the runnable throws RuntimeException
        NativeDbConflictsGuard nativeDbConflictsGuard = mock(NativeDbConflictsGuard.class);
        ConflictGuard conflictGuard = mock(ConflictGuard.class);
        LockedRunnable runnable = mock(LockedRunnable.class);

        // This repeats the scenario above with a plain RuntimeException, checking that it too is
        // wrapped in LockableMethodException and the lock released.
        doThrow(RuntimeException.class).when(runnable).run();
        when(nativeDbConflictsGuard.getLock(anyString())).thenReturn(conflictGuard);
        when(conflictGuard.tryToLock(anyLong(), any())).thenReturn(true);
        when(lockService.getConflictsGuard(any())).thenReturn(nativeDbConflictsGuard);
        when(lockService.getConflictsGuard(any())).thenReturn(nativeDbConflictsGuard);

        LockableMethodException lockableMethodException = assertThrows(LockableMethodException.class, () -> {
            lockService.runWithLock("a", "b", runnable);
        });

        verify(conflictGuard).unlock();

        assertTrue(lockableMethodException.getInternalMessage().contains(
                "Error occurred while preforming the runnable with category: a and key: b, releasing lock"));
    }

    // Guard whose getLock returns a fresh mock ConflictGuard that acquires the lock for any
    // timeout arguments.
    static class WorkingConflictsGuard extends NativeDbConflictsGuard {

        public WorkingConflictsGuard(NativeDbLocksProvider provider, String category) {
            super(provider, category, 0);

        }

        @Override
        public ConflictGuard getLock(String key) {
            ConflictGuard conflictGuard = mock(ConflictGuard.class);
            // tryToLock declares InterruptedException, so stubbing it needs this try; calling it
            // on a mock while stubbing does not throw, so the catch is not reached.
            try {
                when(conflictGuard.tryToLock(anyLong(), any())).thenReturn(true);
                return conflictGuard;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Guard whose locks throw InterruptedException from tryToLock for any arguments, exercising
    // the interruption branch of runWithLock.
    static class ThrowingConflictsGuard extends NativeDbConflictsGuard {

        public ThrowingConflictsGuard(NativeDbLocksProvider provider, String category) {
            super(provider, category, 0);

        }

        @Override
        public ConflictGuard getLock(String key) {
            ConflictGuard conflictGuard = mock(ConflictGuard.class);
            try {
                // Mockito accepts this checked exception because tryToLock declares it.
                when(conflictGuard.tryToLock(anyLong(), any())).thenThrow(new InterruptedException());
                return conflictGuard;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
