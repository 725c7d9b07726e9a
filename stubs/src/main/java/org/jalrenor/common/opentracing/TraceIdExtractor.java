/*
 * Stand-in for the maker's tracing library: gives the current trace id.
 */
package org.jalrenor.common.opentracing;

public interface TraceIdExtractor {

    String getTraceId();
}
