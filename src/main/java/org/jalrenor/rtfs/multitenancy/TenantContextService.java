/*
 * Defines how the current tenant is read, set, cleared and resolved from an id. As a Supplier, it
 * also hands out the current context through get(). setCurrentTenant resolves and then sets,
 * turning registry failures into the unchecked TenantNotFoundException.
 */
package org.jalrenor.rtfs.multitenancy;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import jakarta.annotation.Nonnull;

import java.util.function.Supplier;

public interface TenantContextService extends Supplier<TenantContext> {

    /**
     * Because resolving happens first, a failed lookup leaves the current context unchanged.
     */
    default TenantContext setCurrentTenant(@Nonnull String tenantId) {
        try {
            TenantContext context = resolveContextForTenant(tenantId);
            setTenantContext(context);
            return context;
        } catch (TenantRegistryException e) {
            throw new TenantNotFoundException(tenantId, e);
        }
    }

    TenantContext getTenantContext();

    void setTenantContext(TenantContext context);

    void clearTenantContext();

    TenantContext resolveContextForTenant(String tenantId) throws TenantRegistryException;

    @Override
    default TenantContext get() {
        return getTenantContext();
    }
}
