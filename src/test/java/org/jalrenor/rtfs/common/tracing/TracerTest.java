/*
 * Checks that TracerImpl reads the trace ID of the current span from a Micrometer tracer, using
 * the in-memory SimpleTracer from Micrometer's test library instead of a real tracing backend.
 */
package org.jalrenor.rtfs.common.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.Tracer;
import io.micrometer.tracing.test.simple.SimpleTracer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TracerTest {
    private Tracer infraTracer;
    private TracerImpl tracer;

    @BeforeEach
    void setup() {
        infraTracer = new SimpleTracer();
        tracer = new TracerImpl(infraTracer);
    }

    @Test
    void extractIdWhenNoActiveSpan() {
        assertNull(tracer.getTraceId(), "Trace ID should be null when there is no active span");
    }

    @Test
    void extractIdWithActiveSpan() {
        Span span = infraTracer.spanBuilder().name("sample").start();
        // withSpan makes the span current only inside this block, and closing the scope at its end
        // ends that.
        try (Tracer.SpanInScope scope = infraTracer.withSpan(span)) {
            String actual = tracer.getTraceId();
            assertEquals(span.context().traceId(), actual);
        }
    }
}
