/*
 * Tests the trace filter against mocked servlet objects and a mocked tracer, checking that one
 * request opens a traced operation, passes down the filter chain and closes the span the tracer
 * returned. Mockito builds the filter and injects the mocks into it.
 */
package org.jalrenor.rtfs.server.web.filters;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.jalrenor.rtfs.common.tracing.Tracer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;

@ExtendWith(MockitoExtension.class)
class TraceIdFilterTest {

    @Mock
    private HttpServletRequest request;

    @Mock
    private HttpServletResponse response;

    @Mock
    private FilterChain filterChain;

    @Mock
    private Closeable span;

    @Mock
    private Tracer tracer;

    @InjectMocks
    private TraceIdFilter traceIdFilter;


    @Test
    void setupTraceAndCallFilter() throws ServletException, IOException {

        // MockitoExtension uses strict stubs by default, so each stubbing here must be used by the
        // filter or the test fails.
        doReturn("GET").when(request).getMethod();
        doReturn("/path/info").when(request).getPathInfo();
        doReturn("asdcq243casdcwe").when(tracer).getTraceId();
        // The filter gets this span mock back from traceOperation, which lets the test check that
        // it gets closed.
        doReturn(span).when(tracer).traceOperation(any(), any());
        doReturn(Collections.enumeration(Set.of())).when(request).getHeaderNames();

        traceIdFilter.doFilterInternal(request, response, filterChain);

        verify(tracer).traceOperation(any(), any());
        verify(filterChain).doFilter(request, response);
        // Confirms the filter closes the span it opened for the request.
        verify(span).close();
    }
}
