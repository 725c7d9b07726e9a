/*
 * Copies the X-JFrog-Tenant-Id request header into the tenant context service for one request and
 * clears it afterwards. The injected supplier is used only when it is a MultiTenantContextService.
 * With any other supplier, or with no header, the request passes through with no tenant set. The
 * tenant is set before the rest of the filter chain runs and cleared in a finally block, so it is
 * cleared even when a later filter or handler throws.
 */
package org.jalrenor.rtfs.server.web.filters;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.multitenancy.MultiTenantContextService;
import org.jalrenor.rtfs.server.web.FilterPriority;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Tenant Context Filter extracts the X-JFrog-Tenant-Id header into the thread local tenant context for the duration of the
 * request.
 */
@Component
@Priority(FilterPriority.TENANT_PRIORITY)
@Slf4j
public class TenantContextFilter extends OncePerRequestFilter {

    private final Supplier<TenantContext> tenantContextService;

    public TenantContextFilter(Supplier<TenantContext> tenantContextProvider) {
        this.tenantContextService = tenantContextProvider;
    }

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain) throws ServletException, IOException {
        var tenantID = request.getHeader("X-JFrog-Tenant-Id");
        try {
            log.debug("Executing TenantContext REST filter");
            // The same two checks guard the clear in the finally block, so the context is cleared
            // exactly when a set was attempted, including when the set itself throws.
            if (tenantID != null && tenantContextService instanceof MultiTenantContextService service) {
                setTenantContext(tenantID, service);
            }

            // Downstream filters and handlers on this thread see the tenant set above.
            filterChain.doFilter(request, response);
        } finally {
            // clear the tenant context.
            if (tenantID != null && tenantContextService instanceof MultiTenantContextService service) {
                // Clearing keeps one request's tenant from leaking into the next request served by
                // the same pooled thread.
                clearTenantContext(service);

            }
        }
    }

    @VisibleForTesting
    void clearTenantContext(MultiTenantContextService service) {
        service.clearTenantContext();
    }

    @VisibleForTesting
    void setTenantContext(String tenantID, MultiTenantContextService service) {
        service.setCurrentTenant(tenantID);
    }
}
