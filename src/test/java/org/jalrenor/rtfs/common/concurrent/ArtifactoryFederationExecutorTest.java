/*
 * Checks that the factory builds a one-thread classic pool from a valid config that ends shut down
 * and terminated after shutdownNow, and that it rejects a config with zero max threads and a null
 * work queue by throwing an IllegalArgumentException with an exact message.
 */
package org.jalrenor.rtfs.common.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith({BaseLifecycleTestConfiguration.class})
class ArtifactoryFederationExecutorTest {

    @Test
    void testExecutorFunctionality() throws InterruptedException {
        // One core thread, one max thread and a queue holding one task; overflow beyond that goes
        // to the no-op handler below instead of raising an error.
        ThreadPoolConfig threadPoolConfig = ThreadPoolConfig.builder()
                .corePoolSize(1)
                .maxThreads(1)
                .threadKeepAlive(new ThreadKeepAlive(TimeUnit.SECONDS, 1L))
                .workQueue(new LinkedBlockingQueue<>(1))
                .daemon(true)
                .threadNameFormat("test")
                .rejectedExecutionHandler(new TestRejectedExecutionHandler())
                .build();

        ArtifactoryFederationExecutor executor = ArtifactoryFederationExecutorFactory.newClassicThreadPool(threadPoolConfig);

        executor.awaitTermination(1L, TimeUnit.SECONDS);
        // No tasks were submitted, so the assertions expect termination to be visible right after
        // shutdownNow with no further wait.
        executor.shutdownNow();
        Assertions.assertTrue(executor.isShutdown());
        Assertions.assertTrue(executor.isTerminated());
    }

    @Test
    void testValidateExecutorFails() {
        // Zero max threads and a null queue each break the rule named in the expected message.
        ThreadPoolConfig threadPoolConfig = ThreadPoolConfig.builder()
                .corePoolSize(1)
                .maxThreads(0)
                .threadKeepAlive(new ThreadKeepAlive(TimeUnit.SECONDS, 0L))
                .workQueue(null)
                .daemon(true)
                .threadNameFormat("test")
                .build();
        try {

            ArtifactoryFederationExecutorFactory.newClassicThreadPool(threadPoolConfig);
            // fail throws an assertion error that the IllegalArgumentException catch does not
            // trap, so accepting the config fails the test.
            Assertions.fail("An invalid config was accepted");
        } catch (IllegalArgumentException e) {
            // Exact string comparison, so any change to the factory's message wording breaks this
            // test.
            Assertions.assertTrue(e.getMessage().equals("Max threads is <= 0, keep-alive timeout unit, or the executor queue are null"));
        }

    }

    public static class TestRejectedExecutionHandler implements RejectedExecutionHandler {

        // Rejected tasks are silently dropped
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        }
    }

}
