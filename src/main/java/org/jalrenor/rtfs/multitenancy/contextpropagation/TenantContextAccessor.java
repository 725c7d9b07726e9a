/*
 * Lets Micrometer context propagation capture, restore and reset the tenant context across threads
 * by mapping each accessor call onto the tenant service under a fixed key.
 */
package org.jalrenor.rtfs.multitenancy.contextpropagation;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import io.micrometer.context.ThreadLocalAccessor;

import lombok.AllArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.rtfs.multitenancy.TenantContextService;

@AllArgsConstructor
public class TenantContextAccessor implements ThreadLocalAccessor<TenantContext> {

    public static final String TENANT_CONTEXT_KEY = "jfrog.tenant";
    private final TenantContextService currentThreadTenant;

    @Override
    public @NotNull Object key() {
        return TENANT_CONTEXT_KEY;
    }

    @Override
    public TenantContext getValue() {
        // With MultiTenantContextService this throws TenantNotFoundException when no tenant is
        // set, rather than returning null.
        return currentThreadTenant.getTenantContext();
    }

    @Override
    public void setValue(@NotNull TenantContext value) {
        currentThreadTenant.setTenantContext(value);
    }

    @Override
    public void setValue() {
        // This no-argument overload is the reset call, so it clears the context instead of setting
        // one.
        currentThreadTenant.clearTenantContext();
    }
}
