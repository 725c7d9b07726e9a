/*
 * Implements the tenant service with no tenant state: every read or resolve returns one fixed
 * context, and set and clear do nothing.
 */
package org.jalrenor.rtfs.multitenancy;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NoopTenantContextService implements TenantContextService {

    /**
     * Its id equals Constants.EMPTY_TENANT, and its other fields and map are empty.
     */
    private static final TenantContext EMPTY_CONTEXT = new TenantContext("rtfs_no_tenant", "", "", "", Map.of());

    @Override
    public @NotNull TenantContext getTenantContext() {
        return EMPTY_CONTEXT;
    }

    @Override
    public TenantContext resolveContextForTenant(String tenantId) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void setTenantContext(TenantContext context) {

    }

    @Override
    public void clearTenantContext() {

    }
}
