package org.jalrenor.rtfs.common.tracing;

import java.io.Closeable;
import java.util.Map;

import org.jalrenor.common.opentracing.TraceIdExtractor;

/**
 * Closeable so the owner can shut the tracer down. Each traced operation gets its own closeable
 * from traceOperation.
 */
public interface Tracer extends TraceIdExtractor, Closeable {
    /**
     * Outputs a closeable object which start traces of operation and will then end them once closed
     *
     * @param operation       the operation your trace is covering
     * @param headerValuesMap header to search for parent of existing tracing
     * @return closable object
     */
    Closeable traceOperation(String operation, Map<String, String> headerValuesMap);
}
