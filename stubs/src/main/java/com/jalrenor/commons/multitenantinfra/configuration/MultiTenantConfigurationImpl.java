/*
 * Stand-in for the maker's multi-tenancy library: each tenant's settings, read from the system
 * configuration (system.yaml, or jf.<key> system properties) under plain keys:
 *   <serviceName>.tenants.<tenantId>.jpdUrl     the tenant's platform URL (required)
 *   <serviceName>.tenants.<tenantId>.joinKey    the tenant's Access join key
 *   <serviceName>.tenants.<tenantId>.masterKey  the tenant's master key
 * For example, for the service "rtfs" in system.yaml:
 *   rtfs:
 *     tenants:
 *       tenant1:
 *         jpdUrl: http://localhost:8082
 *         joinKey: <join key>
 *         masterKey: <master key>
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

public class MultiTenantConfigurationImpl {

    private final SysConfig sysConfig;
    private final String serviceName;

    public MultiTenantConfigurationImpl(SysConfig sysConfig, String serviceName) {
        this.sysConfig = sysConfig;
        this.serviceName = serviceName;
    }

    /** The tenant's setting of that name, or null when it has none. */
    public String getTenantSetting(String tenantId, String name) {
        return sysConfig.get(serviceName + ".tenants." + tenantId + "." + name, null);
    }
}
