package org.jalrenor.rtfs.common.tracing;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.TraceContext;

import java.io.Closeable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Traces operations with the application's Micrometer tracer.
 */
@Slf4j
@RequiredArgsConstructor
public class TracerImpl implements Tracer {
    /**
     * W3C trace context header: version-traceId-parentSpanId-flags.
     */
    private static final Pattern TRACE_PARENT = Pattern.compile("00-(\\p{XDigit}{32})-(\\p{XDigit}{16})-(\\p{XDigit}{2})");

    private final io.micrometer.tracing.Tracer tracer;

    @Override
    public Closeable traceOperation(String operation, Map<String, String> headerValuesMap) {
        // A missing or unreadable parent context yields a child of the current span, or a new
        // root span, instead of failing the caller.
        Span.Builder spanBuilder = tracer.spanBuilder();
        TraceContext parentContext = extractParent(headerValuesMap);
        if (parentContext != null) {
            spanBuilder.setParent(parentContext);
        }
        Span span = spanBuilder.name(operation).kind(Span.Kind.SERVER).start();
        io.micrometer.tracing.Tracer.SpanInScope scope = tracer.withSpan(span);
        // Closing leaves the scope and ends the span.
        return () -> {
            scope.close();
            span.end();
        };
    }

    private TraceContext extractParent(Map<String, String> headerValuesMap) {
        String traceParent = headerValuesMap.entrySet().stream()
                .filter(header -> "traceparent".equalsIgnoreCase(header.getKey()))
                .map(Map.Entry::getValue)
                .findFirst().orElse(null);
        Matcher matcher = TRACE_PARENT.matcher(traceParent == null ? "" : traceParent.trim());
        if (!matcher.matches()) {
            return null;
        }
        return tracer.traceContextBuilder()
                .traceId(matcher.group(1))
                .spanId(matcher.group(2))
                .sampled((Integer.parseInt(matcher.group(3), 16) & 1) == 1)
                .build();
    }

    /**
     * Ends whatever span is still current.
     */
    @Override
    public void close() {
        Span currentSpan = tracer.currentSpan();
        if (currentSpan != null) {
            currentSpan.end();
        }
    }

    @Override
    public String getTraceId() {
        Span currentSpan = tracer.currentSpan();
        // Returns null when no span is active, so callers must handle a null trace id.
        if (currentSpan == null) {
            log.debug("No active span found");
            return null;
        }
        return currentSpan.context().traceId();
    }
}
