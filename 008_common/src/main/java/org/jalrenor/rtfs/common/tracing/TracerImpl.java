package org.jalrenor.rtfs.common.tracing;

import com.google.common.annotations.VisibleForTesting;

import io.jaegertracing.internal.JaegerSpanContext;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.propagation.TextMapCodec;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer.SpanBuilder;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;
import io.opentracing.tag.Tags;

import jakarta.annotation.Nonnull;

import java.io.Closeable;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.opentracing.OpenTracerBuilder;

@Slf4j
public class TracerImpl implements Tracer {
    private final io.opentracing.Tracer tracer;

    public TracerImpl(String serviceName) {
        tracer = initializeTracer(serviceName);
    }

    @VisibleForTesting
    static JaegerTracer initializeTracer(String serviceName) {
        return OpenTracerBuilder.getQuietJaegerTracer(serviceName);
    }

    @Override
    public Closeable traceOperation(String operation, Map<String, String> headerValuesMap) {

        // create attempt to create parent
        SpanBuilder spanBuilder;
        // Parent extraction problems never fail the caller. A missing or unreadable parent context
        // yields a new root span instead of a child.
        try {
            SpanContext parentContext = tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(headerValuesMap));
            if (parentContext == null) {
                spanBuilder = tracer.buildSpan(operation);
            } else {
                spanBuilder = tracer.buildSpan(operation).asChildOf(parentContext);
            }
        } catch (Exception e) {
            log.warn("Problem creating child span, making a new one: {}", e.getMessage());
            log.debug("Problem creating child span, making a new one.", e);
            spanBuilder = tracer.buildSpan(operation);
        }

        // Every span is tagged as server kind and started here. The returned closeable is the
        // scope that activates it.
        Span span = spanBuilder.withTag(Tags.SPAN_KIND.getKey(), Tags.SPAN_KIND_SERVER).start();
        return activate(span);
    }

    protected String uberTraceIdFromContext(@Nonnull SpanContext context) {
        // Jaeger contexts are rendered in Jaeger's own text-map form. Other implementations fall
        // back to their plain trace id.
        if (context instanceof JaegerSpanContext) {
            JaegerSpanContext jaegerSpanContext = (JaegerSpanContext) context;
            return TextMapCodec.contextAsString(jaegerSpanContext);
        }
        return context.toTraceId();
    }

    protected Scope activate(Span span) {
        return tracer.scopeManager().activate(span);
    }

    public void close() {
        // Finishes whatever span is still active before the tracer itself is closed.
        if (tracer.activeSpan() != null) {
            tracer.activeSpan().finish();
        }
        tracer.close();
    }

    public String getTraceId() {
        Span currentSpan = tracer.activeSpan();
        // Returns null when no span is active, so callers must handle a null trace id.
        if (currentSpan == null) {
            log.debug("No active span found");
            return null;
        }
        return uberTraceIdFromContext(currentSpan.context());
    }
}
