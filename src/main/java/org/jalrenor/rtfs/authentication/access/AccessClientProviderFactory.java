/*
 * Creates the per-tenant provider for one tenant id from the shared service configuration, that
 * tenant's access settings, the service id service and the tracer. MultiTenantAccessClientProvider
 * uses the TenantAccessClientProvider constructor unless given another factory.
 */
package org.jalrenor.rtfs.authentication.access;

import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.tracing.Tracer;

@FunctionalInterface
public interface AccessClientProviderFactory {

    TenantAccessClientProvider create(String tenantID,
                                            BaseConfiguration baseConfiguration,
                                            AccessClientConfigProvider accessClientConfigProvider,
                                            ServiceIdService serviceIdService,
                                            Tracer tracer);
}
