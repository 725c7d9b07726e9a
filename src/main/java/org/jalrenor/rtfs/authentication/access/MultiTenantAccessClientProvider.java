/*
 * Supplies the access bridge for the tenant of the current context. It creates one per-tenant
 * provider on first use and reuses it by tenant id. Each new provider gets a tenant-aware
 * configuration built from that tenant's context and the shared system configuration. Stopping
 * blocks further lookups and stops every cached provider.
 */
package org.jalrenor.rtfs.authentication.access;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.tracing.Tracer;

@Slf4j
@RequiredArgsConstructor
public class MultiTenantAccessClientProvider implements Supplier<AccessBridge> {

    private final BaseConfiguration serviceConfiguration;
    private final Supplier<TenantContext> tenantContextSupplier;
    private final ServiceIdService serviceIdService;
    private final Tracer tracer;
    private final AccessClientProviderFactory factory;
    private final AtomicBoolean shutdownInProgress = new AtomicBoolean();
    /**
     * Keyed by tenant id. Entries are added only by get and removed only by stop.
     */
    private final ConcurrentHashMap<String, TenantAccessClientProvider> accessPerTenant = new ConcurrentHashMap<>();

    public MultiTenantAccessClientProvider(BaseConfiguration serviceConfiguration,
            Supplier<TenantContext> tenantContextSupplier,
            ServiceIdService serviceIdService,
            Tracer tracer){

        this(serviceConfiguration,tenantContextSupplier,serviceIdService,tracer,TenantAccessClientProvider::new);
    }

    @Override
    public AccessBridge get() {

        if (shutdownInProgress.get()) {
            throw new AccessClientException("Failed getting Access Client, shutdown is in progress");
        }

        TenantContext tenantContext = tenantContextSupplier.get();
        log.debug("Getting Access bridge for tenant: {}", tenantContext.getId());
        // computeIfAbsent runs the creator at most once per tenant id, even under concurrent
        // calls. The lambda ignores its key and uses the captured context, whose id is that key.
        var tenantAccessClientProvider = accessPerTenant.computeIfAbsent(
                tenantContext.getId(),
                tenantID -> newTenantAccessProvider(tenantContext));
        return tenantAccessClientProvider.get();
    }

    private TenantAccessClientProvider newTenantAccessProvider(TenantContext tenantContext) {
        var configuration = new AccessClientTenantAwareConfiguration(tenantContext, serviceConfiguration.getSysConfig());
        return factory.create(tenantContext.getId(), serviceConfiguration, configuration, serviceIdService, tracer);
    }

    @PreDestroy
    public void stop() {
        // Set before the providers are stopped, so any get that checks the flag afterwards fails
        // instead of creating a new provider.
        shutdownInProgress.set(true);
        accessPerTenant.forEach((t, p) -> {
            // Removing entries while iterating is allowed on ConcurrentHashMap, whose iteration
            // does not throw ConcurrentModificationException.
            p.stop();
            accessPerTenant.remove(t);
        });
    }
}
