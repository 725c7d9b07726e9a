package org.jalrenor.rtfs.common.context;

import io.micrometer.context.ContextExecutorService;
import io.micrometer.context.ContextScheduledExecutorService;
import io.micrometer.context.ContextSnapshotFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Tasks handed to the service's executors run with the context of the thread that handed them
 * (the current observation, the tenant, and any other ThreadLocalAccessor in the ContextRegistry).
 * "taskExecutor" is the scheduler that @Async uses; every ExecutorService bean is wrapped too.
 */
@Configuration
public class ContextPropagationConfigBeans {

    private static final ContextSnapshotFactory SNAPSHOT_FACTORY = ContextSnapshotFactory.builder().build();

    @Bean(name = "taskExecutor")
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        return new ThreadPoolTaskScheduler() {
            @Override
            protected ScheduledExecutorService createExecutor(int poolSize, ThreadFactory threadFactory,
                                                              RejectedExecutionHandler rejectedExecutionHandler) {
                return propagateScheduledContext(super.createExecutor(poolSize, threadFactory, rejectedExecutionHandler));
            }
        };
    }

    @Bean
    public static BeanPostProcessor wrapExecutorServicesWithContextPropagation() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof ScheduledExecutorService scheduledExecutorService) {
                    return propagateScheduledContext(scheduledExecutorService);
                }
                return bean instanceof ExecutorService executorService ? propagateContext(executorService) : bean;
            }
        };
    }

    /**
     * @return the executor, wrapped unless it propagates the context already
     */
    public static ExecutorService propagateContext(ExecutorService executorService) {
        return executorService instanceof ContextExecutorService<?>
                ? executorService : ContextExecutorService.wrap(executorService, SNAPSHOT_FACTORY);
    }

    /**
     * @return the scheduled executor, wrapped unless it propagates the context already
     */
    public static ScheduledExecutorService propagateScheduledContext(ScheduledExecutorService executorService) {
        return executorService instanceof ContextScheduledExecutorService
                ? executorService : ContextScheduledExecutorService.wrap(executorService, SNAPSHOT_FACTORY);
    }
}
