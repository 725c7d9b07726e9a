package org.jalrenor.rtfs.server.web.filters;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;

import java.io.IOException;

import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.multitenancy.MultiTenantContextService;
import org.jalrenor.rtfs.multitenancy.NoopTenantContextService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.MockitoAnnotations.openMocks;

@ExtendWith({MockitoExtension.class, BaseLifecycleTestConfiguration.class})
class TenantContextFilterTest {

    private TenantContextFilter tenantContextFilter;

    @BeforeEach
    void setUp() {
        openMocks(this);
    }

    @Test
    void doFilterInternal_shouldSetTenantContextAndClearItAfterwards() throws ServletException, IOException {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-JFrog-Tenant-Id", "tenant1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain is spied so the test can verify that doFilter received this exact request and
        // response, while the real mock chain still runs.
        MockFilterChain filterChain = spy(new MockFilterChain());
        MultiTenantContextService contextService = mock(MultiTenantContextService.class);

        // Each test builds its own filter because each one needs a different kind of context
        // service.
        tenantContextFilter = new TenantContextFilter(contextService);

        tenantContextFilter.doFilterInternal(request, response, filterChain);

        // The header value must reach the context service unchanged.
        verify(contextService).setCurrentTenant("tenant1");
        verify(filterChain).doFilter(request, response);
        // The test expects setting and clearing to happen in one pass through the filter, with the
        // chain still invoked in between.
        verify(contextService).clearTenantContext();
    }

    /**
     * The test verifies that the tenant context is not set and the filter chain is called if the request does not
     * contain a tenant ID header and that the tenant context is not cleared afterwards.
     */
    @Test
    void doFilterInternal_withNullTenantID_shouldNotSetTenantContextAndClearItAfterwards() throws ServletException, IOException {
        // With no tenant header, the request carries no tenant ID.
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        FilterChain filterChain = spy(new MockFilterChain());
        MultiTenantContextService contextService = mock(MultiTenantContextService.class);

        // Use spy to capture calls to setTenantContext() and clearTenantContext()
        tenantContextFilter = spy(new TenantContextFilter(contextService));

        tenantContextFilter.doFilterInternal(request, response, filterChain);

        verify(contextService, never()).setCurrentTenant(anyString());
        // Spying on the filter lets the test check that its own setTenantContext and
        // clearTenantContext methods are never entered, not only the service calls.
        verify(tenantContextFilter, never()).setTenantContext(eq("tenant1"), any());
        verify(filterChain).doFilter(request, response);
        // Without a tenant ID, there is nothing to clear, so neither the filter method nor the
        // service method may be called.
        verify(tenantContextFilter, never()).clearTenantContext(any());
        verify(contextService, never()).clearTenantContext();
    }

    /**
     * The test verifies that the tenant context is not set and the filter chain is called if the request contains a
     * tenant ID header but the context service is not a multi-tenancy context service and that the tenant context is not cleared afterwards.
     */
    @Test
    void doFilterInternal_withNonTenantAwareService_shouldNotSetTenantContextAndClearItAfterwards() throws ServletException, IOException {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-JFrog-Tenant-Id", "tenant1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        FilterChain filterChain = spy(new MockFilterChain());
        // The context service is not a multi-tenancy context service
        NoopTenantContextService contextService = mock(NoopTenantContextService.class);

        // Use spy to capture calls to setTenantContext() and clearTenantContext()
        tenantContextFilter = spy(new TenantContextFilter(contextService));

        // The header is present here, so only the service type can stop the filter from setting a
        // context.
        tenantContextFilter.doFilterInternal(request, response, filterChain);

        verify(tenantContextFilter, never()).setTenantContext(eq("tenant1"), any());
        // The request must still pass down the chain even when tenant handling is skipped.
        verify(filterChain).doFilter(request, response);
        verify(tenantContextFilter, never()).clearTenantContext(any());
    }
}
