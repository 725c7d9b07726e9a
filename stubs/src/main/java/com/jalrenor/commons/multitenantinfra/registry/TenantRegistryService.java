/*
 * Stand-in for the maker's multi-tenancy library: maps a tenant id to its context, from the
 * tenants in the configuration (see MultiTenantConfigurationImpl). A tenant without a platform URL
 * is unknown.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Map;
import java.util.Set;

public class TenantRegistryService {

    private final MultiTenantConfigurationImpl configuration;
    private final String serviceName;

    /**
     * @param requiredTenants tenants that must be configured; each is resolved here, so a missing
     *                        one stops the start
     */
    public TenantRegistryService(MultiTenantConfigurationImpl configuration, String serviceName,
                                 Set<String> requiredTenants) throws TenantRegistryException {
        this.configuration = configuration;
        this.serviceName = serviceName;
        for (String tenantId : requiredTenants) {
            getTenantContext(tenantId);
        }
    }

    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        String jpdUrl = configuration.getTenantSetting(tenantId, "jpdUrl");
        if (jpdUrl == null || jpdUrl.isBlank()) {
            throw new TenantRegistryException("Tenant " + tenantId + " is not configured for " + serviceName);
        }
        return new TenantContext(tenantId, jpdUrl, configuration.getTenantSetting(tenantId, "joinKey"),
                configuration.getTenantSetting(tenantId, "masterKey"), Map.of());
    }
}
