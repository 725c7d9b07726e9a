/*
 * Builds ArtifactoryFederationExecutor wrappers around either a ThreadPoolExecutor described by a
 * ThreadPoolConfig or the JVM-wide ForkJoinPool common pool. The daemon shortcut fills in a
 * fixed-size config and goes through the same classic path. That path validates the config, then
 * creates the executor with a Guava thread factory and an optional rejection handler.
 */
package org.jalrenor.rtfs.common.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ArtifactoryFederationExecutorFactory {

    private ArtifactoryFederationExecutorFactory() {

    }

    public static ArtifactoryFederationExecutor newClassicThreadPool(ThreadPoolConfig config) {
        // Validation runs first so a bad config fails before any pool exists; threadKeepAlive must
        // be set, because its unit is read during validation.
        validateConfig(config);
        return new ArtifactoryFederationExecutor(createThreadPoolInternal(config));
    }

    /**
     * A pool of the given number of daemon threads, named by the format, with an unbounded queue;
     * an idle thread is kept.
     */
    public static ArtifactoryFederationExecutor newDaemonThreadPool(int threads, String threadNameFormat) {
        // Core and max are equal and the queue is unbounded, so extra tasks wait in the queue and
        // the pool never grows past the given count; for example, threads=3 means at most three
        // workers.
        return newClassicThreadPool(ThreadPoolConfig.builder()
                .corePoolSize(threads)
                .maxThreads(threads)
                .threadKeepAlive(new ThreadKeepAlive(TimeUnit.SECONDS, 60))
                .workQueue(new LinkedBlockingQueue<>())
                .threadNameFormat(threadNameFormat)
                .daemon(true)
                .build());
    }

    public static ArtifactoryFederationExecutor newCommonForkJoinPool() {
        // The common pool is shared by the whole JVM and is not created per call.
        return new ArtifactoryFederationExecutor(ForkJoinPool.commonPool());
    }

    private static ThreadPoolExecutor createThreadPoolInternal(ThreadPoolConfig threadPoolConfig) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threadPoolConfig.getCorePoolSize(),
                threadPoolConfig.getMaxThreads(),
                threadPoolConfig.getThreadKeepAlive().keepAliveTimeout(),
                threadPoolConfig.getThreadKeepAlive().keepAliveTimeoutTimeUnit(),
                threadPoolConfig.getWorkQueue(),
                getThreadFactory(threadPoolConfig));
        // With no handler set, the ThreadPoolExecutor default, AbortPolicy, stays in place.
        if (threadPoolConfig.getRejectedExecutionHandler() != null) {
            executor.setRejectedExecutionHandler(threadPoolConfig.getRejectedExecutionHandler());
        }
        return executor;
    }

    private static ThreadFactory getThreadFactory(ThreadPoolConfig threadPoolConfig) {
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder().setDaemon(threadPoolConfig.isDaemon());
        if (threadPoolConfig.getThreadNameFormat() != null) {
            // Without a format, Guava's default thread names apply.
            threadFactoryBuilder.setNameFormat(threadPoolConfig.getThreadNameFormat());
        }
        return threadFactoryBuilder.build();
    }

    private static void validateConfig(ThreadPoolConfig config) {
        if (config.getMaxThreads() <= 0
                || config.getWorkQueue() == null
                || config.getThreadKeepAlive().keepAliveTimeoutTimeUnit() == null) {
            throw new IllegalArgumentException("Max threads is <= 0, keep-alive timeout unit, or the executor queue are null");
        }
    }
}
