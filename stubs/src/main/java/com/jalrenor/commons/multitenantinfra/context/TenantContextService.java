/*
 * Stand-in for the maker's multi-tenancy library: holds the current thread's tenant.
 */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Optional;

public class TenantContextService {

    private final ThreadLocal<TenantContext> current = new ThreadLocal<>();

    public Optional<TenantContext> getOptionalTenantContext() {
        return Optional.ofNullable(current.get());
    }

    public void setTenantContext(TenantContext context) {
        current.set(context);
    }

    public void clearTenantContext() {
        current.remove();
    }
}
