package org.jalrenor.rtfs.common.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;

import lombok.Builder;
import lombok.Data;

/**
 * Built with Lombok's builder, so unset fields default to 0, false or null; threadKeepAlive and
 * workQueue must be set and maxThreads must be positive, or the executor factory rejects the
 * config.
 */
@Builder
@Data
public class ThreadPoolConfig {

    /**
     * The number of threads to keep in the pool, even if they are idle, unless allowCoreThreadTimeOut is set
     */
    private int corePoolSize;

    /**
     * the maximum number of threads to allow in the pool
     */
    private int maxThreads;

    /**
     * when the number of threads is greater than the core, this is the maximum time that excess idle threads
     * will wait for new tasks before terminating
     */
    private ThreadKeepAlive threadKeepAlive;

    /**
     * the queue to use for holding tasks before they are executed.
     * This queue will hold only the Runnable tasks submitted by the execute method
     */
    private BlockingQueue<Runnable> workQueue;

    /**
     * the format to name the threads
     */
    private String threadNameFormat;

    /**
     * if the threads are daemon threads
     */
    private boolean daemon;

    /**
     * The handler to use when execution is blocked because the thread bounds and queue capacities are reached
     */
    private RejectedExecutionHandler rejectedExecutionHandler;
}
