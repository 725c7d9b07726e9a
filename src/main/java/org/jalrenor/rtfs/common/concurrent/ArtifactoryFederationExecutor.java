/*
 * Adapts an ExecutorService to the plain Executor interface while keeping its shutdown and
 * termination checks available. Each method forwards straight to the wrapped service, and the
 * class keeps no state of its own.
 */
package org.jalrenor.rtfs.common.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An executor made by ArtifactoryFederationExecutorFactory, over the ExecutorService it wraps.
 */
public class ArtifactoryFederationExecutor implements Executor {

    private final ExecutorService executorService;

    public ArtifactoryFederationExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public void execute(Runnable command) {
        executorService.execute(command);
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executorService.awaitTermination(timeout, unit);
    }

    public void shutdownNow() {
        // The list of queued tasks that never started, which ExecutorService.shutdownNow returns,
        // is dropped.
        executorService.shutdownNow();
    }

    public boolean isShutdown() {
        return executorService.isShutdown();
    }

    public boolean isTerminated() {
        return executorService.isTerminated();
    }
}
