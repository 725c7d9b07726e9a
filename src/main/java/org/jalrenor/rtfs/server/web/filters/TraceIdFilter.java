/*
 * Wraps each request in a tracing operation named from its HTTP method and path info, and passes
 * all request headers to the tracer. While the rest of the chain runs, the tracer's trace id sits
 * in the SLF4J MDC under uber-trace-id. The operation is started before the trace id is read for
 * the MDC. Try-with-resources closes the two in reverse order, so the MDC entry is removed before
 * the trace operation ends.
 */
package org.jalrenor.rtfs.server.web.filters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.tracing.Tracer;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This filter traces each request as an operation built from the request headers and puts the trace id into the MDC
 * context under uber-trace-id.
 */
@AllArgsConstructor
@Component
@Slf4j
@Priority(900)
public class TraceIdFilter extends OncePerRequestFilter {

    private final Tracer tracer;

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest servletRequest, @Nonnull HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String operationName = getOperationName(servletRequest);
        Map<String, String> headers = getHeadersMap(servletRequest);
        try (Closeable ignored = tracer.traceOperation(operationName, headers);
             MDC.MDCCloseable ignoredContext = MDC.putCloseable("uber-trace-id", tracer.getTraceId())) {
            filterChain.doFilter(servletRequest, response);
        }
    }

    private Map<String, String> getHeadersMap(HttpServletRequest servletRequest) {
        // Only the first value of a multi-valued header is kept, because getHeader returns the
        // first value for a name.
        return Collections.list(servletRequest.getHeaderNames()).stream()
                .collect(Collectors.toMap(Function.identity(), servletRequest::getHeader));
    }

    private String getOperationName(HttpServletRequest servletRequest) {
        // For example, a GET with path info /files/a gives "GET /files/a", and a null path info
        // gives "GET null".
        return String.format("%s %s", servletRequest.getMethod(), servletRequest.getPathInfo());
    }
}
