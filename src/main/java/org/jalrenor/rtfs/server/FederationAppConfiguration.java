/*
 * Wires the federation server's core beans and picks single- or multi-tenant forms from
 * BaseConfiguration. The tenant context service feeds the thread-local accessor, and the service
 * id service and tracer feed the access bridge supplier. Spring builds the beans in the order
 * these parameter dependencies require. @EnableAsync turns on async execution, and the imported
 * OpenTelemetry auto-configuration supplies the Micrometer tracer wrapped below.
 */
package org.jalrenor.rtfs.server;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import io.micrometer.context.ContextRegistry;
import io.micrometer.context.ThreadLocalAccessor;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.access.AccessClientLocalConfiguration;
import org.jalrenor.rtfs.authentication.access.MultiTenantAccessClientProvider;
import org.jalrenor.rtfs.authentication.access.TenantAccessClientProvider;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.serviceid.DefaultTenantServiceIdService;
import org.jalrenor.rtfs.common.serviceid.MultiTenantServiceIdService;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.tracing.Tracer;
import org.jalrenor.rtfs.common.tracing.TracerImpl;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.multitenancy.MultiTenantContextService;
import org.jalrenor.rtfs.multitenancy.NoopTenantContextService;
import org.jalrenor.rtfs.multitenancy.TenantContextService;
import org.jalrenor.rtfs.multitenancy.contextpropagation.TenantContextAccessor;
import org.springframework.boot.actuate.autoconfigure.opentelemetry.OpenTelemetryAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.tracing.OpenTelemetryTracingAutoConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Beans that have a multi-tenant and a single-tenant form pick one from isMultitenantEnabled()
 * when the bean is created, so changing the flag needs a restart.
 */
@RequiredArgsConstructor
@Configuration
@EnableAsync
@ImportAutoConfiguration({OpenTelemetryAutoConfiguration.class, OpenTelemetryTracingAutoConfiguration.class})
public class FederationAppConfiguration {

    // If the constructor throws ArtifactoryFederationException, bean creation fails and the
    // application context does not start.
    @Bean
    public AppConfigurationProvider configurationProvider() throws ArtifactoryFederationException {
        return new AppConfigurationProvider();
    }

    // A TenantRegistryException from building the multi-tenant service also stops startup, while
    // the no-op form cannot fail here.
    @Bean
    public TenantContextService tenantContextService(BaseConfiguration configurationProvider)
            throws TenantRegistryException {
        return configurationProvider.isMultitenantEnabled()
                ? new MultiTenantContextService(configurationProvider)
                : new NoopTenantContextService();
    }

    // The accessor wraps whichever TenantContextService was chosen, so in single-tenant mode it
    // reads through the no-op service.
    @Bean
    public ThreadLocalAccessor<TenantContext> tenantContextAccessor(TenantContextService tracker) {
        TenantContextAccessor accessor = new TenantContextAccessor(tracker);
        // Registering in the process-wide Micrometer ContextRegistry lets context propagation copy
        // the TenantContext thread-local to other threads, such as @Async tasks.
        ContextRegistry.getInstance().registerThreadLocalAccessor(accessor);
        // Registration happens as a side effect of creating this bean, so propagation only covers
        // threads started after the context has built it.
        return accessor;
    }

    // Only the multi-tenant form is given the ApplicationContext; the default form takes no
    // arguments.
    @Bean
    public ServiceIdService serviceIdService(
            BaseConfiguration configurationProvider,
            ApplicationContext applicationContext
    ) {
        return configurationProvider.isMultitenantEnabled()
                ? new MultiTenantServiceIdService(applicationContext)
                : new DefaultTenantServiceIdService();
    }

    // The fully qualified Micrometer type avoids a clash with the application's own imported
    // Tracer, which TracerImpl implements around it.
    @Bean
    public Tracer tracer(io.micrometer.tracing.Tracer tracer) {
        return new TracerImpl(tracer);
    }

    // Spring resolves every parameter before the branch runs, so a Supplier<TenantContext> bean
    // must exist even in single-tenant mode, where it goes unused. Callers get an AccessBridge by
    // calling get() on the returned provider.
    @Bean
    Supplier<AccessBridge> accessBridgeSupplier(
            BaseConfiguration fedServiceConfiguration,
            Supplier<TenantContext> tenantContextProvider,
            ServiceIdService serviceIdService,
            Tracer tracer
    ) {
        // Only the multi-tenant provider gets the tenant context supplier. The single-tenant one
        // is bound to the fixed "rtfs_no_tenant" id and a local config built from the system
        // config.
        if (fedServiceConfiguration.isMultitenantEnabled()) {
            return new MultiTenantAccessClientProvider(
                    fedServiceConfiguration, tenantContextProvider, serviceIdService, tracer);
        } else {
            return new TenantAccessClientProvider(
                    "rtfs_no_tenant",
                    fedServiceConfiguration,
                    new AccessClientLocalConfiguration(fedServiceConfiguration.getSysConfig()), serviceIdService, tracer);
        }
    }
}
