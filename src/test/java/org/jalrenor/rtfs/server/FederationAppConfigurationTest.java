/*
 * Unit-tests the bean factory methods of FederationAppConfiguration by calling them directly on
 * new instances with Mockito mocks. The tests check which TenantContextService and access client
 * provider type is built, depending on isMultitenantEnabled. They also check that the tenant
 * context accessor lands in the global Micrometer ContextRegistry, and that the configuration
 * provider and tracer factories return non-null results. setup recreates the mocks before each
 * test and fixes the service name.
 */
package org.jalrenor.rtfs.server;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.sysconf.SysConfig;
import com.jalrenor.sysconf.SysConfigHelper;

import io.micrometer.context.ContextRegistry;
import io.micrometer.context.ThreadLocalAccessor;

import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.jalrenor.rtfs.authentication.access.MultiTenantAccessClientProvider;
import org.jalrenor.rtfs.authentication.access.TenantAccessClientProvider;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.tracing.Tracer;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.multitenancy.MultiTenantContextService;
import org.jalrenor.rtfs.multitenancy.NoopTenantContextService;
import org.jalrenor.rtfs.multitenancy.TenantContextService;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.tracing.OpenTelemetryAutoConfiguration;
import org.springframework.test.context.ContextConfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@ExtendWith(BaseLifecycleTestConfiguration.class)
@ContextConfiguration(classes = OpenTelemetryAutoConfiguration.class)
class FederationAppConfigurationTest {

    /**
     * Shared mock; each test stubs its multitenant flag and SysConfig itself.
     */
    @Mock
    private BaseConfiguration serviceConfig;
    @Mock
    private Supplier<TenantContext> tenantContextSupplier;
    @Mock
    private ServiceIdService mockServiceIdService;
    @Mock
    private Tracer mockTracer;

    /**
     * Not a Mockito mock, so openMocks leaves it alone and the tracer test relies on the class's
     * extensions to fill it.
     */
    @Autowired
    private io.micrometer.tracing.Tracer micrometerTracer;

    @BeforeEach
    void setup() {
        // Recreates every @Mock field for each test, so stubs from one test do not carry into the
        // next.
        MockitoAnnotations.openMocks(this);
        // The tenant id checked in the disabled-multitenancy test begins with this "rtfs" name.
        when(serviceConfig.getServiceName()).thenReturn("rtfs");
    }

    @Test
    void configurationProvider() throws ArtifactoryFederationException {
        var appConfiguration = new FederationAppConfiguration();
        AppConfigurationProvider configurationProvider = appConfiguration.configurationProvider();
        assertNotNull(configurationProvider);
    }

    @Test
    @SneakyThrows
    void tenantContextProvider_withMultiTenantEnabled_initializedAsMultiTenantContextService() {
        var fedAppConfiguration = new FederationAppConfiguration();
        // The enabled path gets a SysConfig mock; the disabled test leaves getSysConfig unstubbed,
        // where Mockito returns null.
        when(serviceConfig.getSysConfig()).thenReturn(mock(SysConfig.class));
        when(serviceConfig.isMultitenantEnabled()).thenReturn(true);
        TenantContextService tenantContextService = fedAppConfiguration.tenantContextService(serviceConfig);
        Assertions.assertTrue(tenantContextService instanceof MultiTenantContextService);
    }

    @Test
    @SneakyThrows
    void tenantContextProvider_withMultiTenantDisabled_initAs_DefaultContextProvider() {
        var fedAppConfiguration = new FederationAppConfiguration();
        when(serviceConfig.isMultitenantEnabled()).thenReturn(false);
        TenantContextService defaultContextService = fedAppConfiguration.tenantContextService(serviceConfig);
        Assertions.assertTrue(defaultContextService instanceof NoopTenantContextService);
        // Unlike the enabled case, this asserts a usable context straight after construction, with
        // no SysConfig stubbed.
        assertEquals("rtfs_no_tenant", defaultContextService.getTenantContext().getId());
    }

    @Test
    void tenantContextAccessorShouldBeAutoRegistered() {
        // Setup
        FederationAppConfiguration configuration = new FederationAppConfiguration();
        // A bare mock is enough, since the test checks only that the accessor is built and
        // registered, not what it reads.
        TenantContextService tenantContextServiceMock = mock(TenantContextService.class);

        // Execution
        ThreadLocalAccessor<TenantContext> accessor = configuration.tenantContextAccessor(tenantContextServiceMock);

        // Verification
        assertNotNull(accessor);
        // ContextRegistry.getInstance is a process-wide singleton, so the accessor registered here
        // stays for later tests in the same JVM.
        assertTrue(ContextRegistry.getInstance().getThreadLocalAccessors().contains(accessor));
    }

    @Test
    void tracer() {
        var appConfiguration = new FederationAppConfiguration();
        Tracer tracer = appConfiguration.tracer(micrometerTracer);
        Assertions.assertNotNull(tracer);
    }

    @Test
    void accessClientProvider_withMultiTenantEnabled_initAs_MultiTenantAccessClientProvider() {
        when(serviceConfig.isMultitenantEnabled()).thenReturn(true);
        SysConfigHelper helper = mock(SysConfigHelper.class);
        SysConfig sysConfig = mock(SysConfig.class);
        // Must come before the next line: getSysConfig() there returns this mock, so that stub is
        // set on sysConfig.helper().
        when(serviceConfig.getSysConfig()).thenReturn(sysConfig);
        when(serviceConfig.getSysConfig().helper()).thenReturn(helper);
        // Gives a 1 ms timeout; left unstubbed, this long-returning mock method would give 0.
        when(helper.getBootstrapKeyReadTimeoutMs()).thenReturn(1L);

        var appConfiguration = new FederationAppConfiguration();
        var accessClientProvider = appConfiguration
                .accessBridgeSupplier(serviceConfig, tenantContextSupplier, mockServiceIdService, mockTracer);

        // Uses the same stubs as the disabled tests below; only the multitenant flag differs.
        Assertions.assertTrue(accessClientProvider instanceof MultiTenantAccessClientProvider);
    }

    @Test
    void accessClientProvider_withMultiTenantDisabled_isNot_MultiTenantAccessClientProvider() {
        when(serviceConfig.isMultitenantEnabled()).thenReturn(false);
        SysConfigHelper helper = mock(SysConfigHelper.class);
        SysConfig sysConfig = mock(SysConfig.class);
        when(serviceConfig.getSysConfig()).thenReturn(sysConfig);
        when(serviceConfig.getSysConfig().helper()).thenReturn(helper);
        when(helper.getBootstrapKeyReadTimeoutMs()).thenReturn(1L);

        var appConfiguration = new FederationAppConfiguration();
        var accessClientProvider = appConfiguration
                .accessBridgeSupplier(serviceConfig, tenantContextSupplier, mockServiceIdService, mockTracer);

        // This is a negative check only; the next test asserts the concrete type for the same
        // setup. That test stubs the flag after the SysConfig chain, an order that does not matter
        // here.
        Assertions.assertFalse(accessClientProvider instanceof MultiTenantAccessClientProvider);
    }

    @Test
    void accessClientProvider_withMultiTenantDisabled_initAs_TenantAccessClientProvider() {
        SysConfigHelper helper = mock(SysConfigHelper.class);
        SysConfig sysConfig = mock(SysConfig.class);
        when(serviceConfig.getSysConfig()).thenReturn(sysConfig);
        when(serviceConfig.getSysConfig().helper()).thenReturn(helper);
        when(helper.getBootstrapKeyReadTimeoutMs()).thenReturn(1L);

        when(serviceConfig.isMultitenantEnabled()).thenReturn(false);
        var appConfiguration = new FederationAppConfiguration();
        var accessClientProvider = appConfiguration
                .accessBridgeSupplier(serviceConfig, tenantContextSupplier, mockServiceIdService, mockTracer);

        Assertions.assertTrue(accessClientProvider instanceof TenantAccessClientProvider);
    }
}
