/*
 * Backs the tenant service with shared library services: the library context service holds the
 * current tenant, and a registry service turns tenant ids into contexts. Setting the context also
 * puts the id under the "tenant" key in the SLF4J MDC so log lines show it, and clearing removes
 * that key, so each set should be followed by a clear.
 */
package org.jalrenor.rtfs.multitenancy;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import jakarta.annotation.Nonnull;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.slf4j.MDC;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class MultiTenantContextService implements TenantContextService {

    private final com.jalrenor.commons.multitenantinfra.context.TenantContextService contextService;
    private final TenantRegistryService registryService;

    /**
     * Builds both library services from the shared configuration; the registry receives the
     * service name and an empty set, and a TenantRegistryException from its constructor is passed
     * on.
     */
    public MultiTenantContextService(BaseConfiguration configurationProvider) throws TenantRegistryException {
        this(
                new com.jalrenor.commons.multitenantinfra.context.TenantContextService(),
                new TenantRegistryService(
                        new MultiTenantConfigurationImpl(
                                configurationProvider.getSysConfig(), configurationProvider.getServiceName()
                        ),
                        configurationProvider.getServiceName(),
                        Set.of()
                )
        );
    }

    @Override
    @Nonnull
    public TenantContext getTenantContext() {
        // Never returns null: with no context set, it throws TenantNotFoundException built without
        // arguments, so the exception has no message.
        return contextService
                .getOptionalTenantContext()
                .orElseThrow(TenantNotFoundException::new);
    }

    @Override
    public TenantContext resolveContextForTenant(String tenantId) throws TenantRegistryException {
        // Only looks the tenant up; unlike setCurrentTenant, it does not make the result current.
        return registryService.getTenantContext(tenantId);
    }

    @Override
    public void setTenantContext(@Nonnull TenantContext context) {
        // The MDC entry mirrors the id that is stored in the library context.
        MDC.put("tenant", context.getId());
        contextService.setTenantContext(context);
    }

    @Override
    public void clearTenantContext() {
        MDC.remove("tenant");
        contextService.clearTenantContext();
    }
}
