/*
 * Spring integration tests checking that a Micrometer observation opened on the test thread is
 * still current when work runs on other threads through executors set up by
 * ContextPropagationConfigBeans. The context holds that configuration, a test configuration with
 * an all-accepting observation handler and a plain cached executor, and Boot's observation and
 * task scheduling auto-configuration. Each async test opens a scope for an observation named
 * "sample", runs a task that reads the registry's current observation, and compares the returned
 * name. The last two tests check that the static wrapping helpers wrap a raw executor and leave an
 * already wrapped one unchanged.
 */
package org.jalrenor.rtfs.common.context;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;
import io.micrometer.observation.ObservationRegistry;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.autoconfigure.observation.ObservationAutoConfiguration;
import org.springframework.boot.autoconfigure.task.TaskSchedulingAutoConfiguration;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * This annotation enables the metrics and tracing setup that Spring Boot turns off in tests by
 * default.
 */
@AutoConfigureObservability
@ExtendWith(SpringExtension.class)
@ContextConfiguration(classes = {
        ContextPropagationConfigBeans.class,
        ContextPropagationConfigBeansTest.AsyncTestBeans.class,
        ObservationAutoConfiguration.class,
        TaskSchedulingAutoConfiguration.class
})
class ContextPropagationConfigBeansTest {

    @Autowired
    ObservationRegistry registry;

    // The tests use this both as an Executor for CompletableFuture and through its own submit,
    // covering two paths through the same bean.
    @Autowired
    @Qualifier("taskExecutor")
    ThreadPoolTaskScheduler scheduler;

    // The cached pool from AsyncTestBeans is created unwrapped, so the test expects the context
    // configuration to add propagation to it.
    @Autowired
    @Qualifier("sampleExecutor")
    Executor sampleExecutor;

    @Test
    void customExecutorServiceBean_shouldPropagateContext() throws ExecutionException, InterruptedException {
        // This runs on the worker thread and reports the name of whatever observation is current
        // there, or "(none)" when there is none.
        Supplier<String> getObservationName = () -> {
            Observation asyncObservation = registry.getCurrentObservation();
            return asyncObservation == null ? "(none)" : asyncObservation.getContext().getName();
        };

        Observation observation = Observation.createNotStarted("sample", registry);
        // Opening the scope makes "sample" the current observation on this thread until the try
        // block closes it; the tasks below are submitted inside the scope so they can capture it.
        try (Observation.Scope ignored = observation.start().openScope()) {
            // check context is propagated by our custom bean
            Future<String> instrumentedResult = CompletableFuture.supplyAsync(getObservationName, sampleExecutor);
            assertEquals("sample", instrumentedResult.get(), "Context was not propagated - check the WrapExecutorServicesWithContextPropagation");

            // check also the default executor (not context propagated)
            Future<String> notInstrumentedResult = CompletableFuture.supplyAsync(getObservationName);
            assertEquals("(none)", notInstrumentedResult.get());
        }
    }

    @Test
    void asyncTask_shouldPropagateContext() throws ExecutionException, InterruptedException {
        Observation observation = Observation.createNotStarted("sample", registry);
        try (Observation.Scope ignored = observation.start().openScope()) {
            // The scheduler is passed as a plain Executor, covering the path that
            // CompletableFuture and similar async callers take.
            Future<String> instrumentedResult = CompletableFuture.supplyAsync(() -> {
                Observation asyncObservation = registry.getCurrentObservation();
                return asyncObservation == null ? "(none)" : asyncObservation.getContext().getName();
            }, scheduler);

            assertEquals("sample",
                    instrumentedResult.get(),
                    "Context was not propagated to async handler.  Check the threadPoolTaskScheduler bean");
        }
    }

    @Test
    void scheduledTask_shouldPropagateContext() throws ExecutionException, InterruptedException {
        Observation observation = Observation.createNotStarted("sample", registry);
        try (Observation.Scope ignored = observation.start().openScope()) {
            // Submitting a Callable exercises the scheduler's own task submission path instead of
            // execute through CompletableFuture.
            Future<String> instrumentedResult = scheduler.submit(
                    () -> {
                        Observation asyncObservation = registry.getCurrentObservation();
                        return asyncObservation == null ? "(none)" : asyncObservation.getContext().getName();
                    }
            );
            assertEquals("sample",
                    instrumentedResult.get(),
                    "Context was not propagated to the scheduled handler.  Check the threadPoolTaskScheduler");
        }
    }

    @Test
    void propagateContext_shouldWrapExecutorOnlyOnce() {
        ExecutorService original = Executors.newSingleThreadExecutor();
        // Wrapping must return a different object; otherwise the raw executor would run tasks
        // without the caller's context.
        ExecutorService instrumented = ContextPropagationConfigBeans.propagateContext(original);
        assertNotEquals(original,
                instrumented,
                "propagateContext(ExecutorService) supposed to wrap the original executor.");

        // Feeding the result back in must return the same object, so an executor that passes
        // through the helper twice is not wrapped twice.
        ExecutorService second = ContextPropagationConfigBeans.propagateContext(instrumented);
        assertEquals(instrumented,
                second,
                "propagateContext(ExecutorService) should do nothing is the source is instrumented already.");
    }

    @Test
    void propagateContext_shouldWrapScheduledExecutorOnlyOnce() {
        ScheduledExecutorService original = Executors.newSingleThreadScheduledExecutor();
        // This is the same check for the scheduled variant, whose result keeps the
        // ScheduledExecutorService type so the schedule methods stay available.
        ScheduledExecutorService instrumented = ContextPropagationConfigBeans.propagateScheduledContext(original);
        assertNotEquals(original,
                instrumented,
                "propagateContext(ScheduledExecutorService) supposed to wrap the original executor.");

        ScheduledExecutorService second = ContextPropagationConfigBeans.propagateScheduledContext(instrumented);
        assertEquals(instrumented,
                second,
                "propagateContext(ScheduledExecutorService) should instrument executors only once.");
    }


    @Configuration
    public static class AsyncTestBeans {

        @Bean
        ObservationHandler<?> sampleHandler() {
            // Micrometer treats a registry with no handlers as a no-op and hands out no-op
            // observations, so without this handler the name "sample" could not be read back.
            return context -> true;  // this will handle all the contexts
        }

        @Bean(name = "sampleExecutor")
        Executor sampleExecutor() {
            return Executors.newCachedThreadPool();
        }
    }
}
