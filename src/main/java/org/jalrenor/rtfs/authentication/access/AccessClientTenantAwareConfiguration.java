/*
 * Keeps the inherited system-configuration settings but takes the join key and access URL from the
 * tenant context, so each tenant's bridge uses that tenant's own values.
 */
package org.jalrenor.rtfs.authentication.access;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.sysconf.SysConfig;

/**
 * Wrapper class to handle Tenant-specific attributes
 */
public class AccessClientTenantAwareConfiguration extends AccessClientLocalConfiguration implements AccessClientConfigProvider {

    private final TenantContext tenantContext;

    public AccessClientTenantAwareConfiguration(TenantContext tenantContext, SysConfig sysConfig) {
        super(sysConfig);
        this.tenantContext = tenantContext;
    }

    @Override
    public String getAccessJoinKey() {
        return tenantContext.getJoinKey();
    }

    @Override
    public String getAccessUrl() {
        var url = tenantContext.getJpdUrl();
        // Follows the parent's one-slash rule, but has no fallback to the router URL.
        return url + (url.endsWith("/") ? "access" : "/access");
    }

}
