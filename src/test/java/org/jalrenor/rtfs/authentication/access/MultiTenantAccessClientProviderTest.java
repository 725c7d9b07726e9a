/*
 * Tests how MultiTenantAccessClientProvider turns the current tenant into an access client. The
 * provider reads the tenant from the supplier, derives an access URL from the tenant's jpd URL
 * plus "/access" and passes it with the join key to the factory. It returns the client from the
 * per-tenant provider that the factory builds. The tests check that a tenant's provider is built
 * once and reused, even under concurrent calls, and that stop() reaches every tenant provider and
 * blocks later calls. Each test stubs the mocks, calls get() and ends with
 * verifyNoMoreInteractions to catch unexpected calls.
 */
package org.jalrenor.rtfs.authentication.access;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.sysconf.SysConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.tracing.Tracer;
import org.jalrenor.rtfs.multitenancy.TenantNotFoundException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatcher;
import org.mockito.Captor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

/**
 * The Mockito extension uses strict stubs, so a stub the provider never calls fails the test;
 * every stub below is therefore also a claim that the provider makes that call.
 */
@ExtendWith(MockitoExtension.class)
class MultiTenantAccessClientProviderTest {

    @Mock
    private SysConfig sysConfig;
    @Mock
    private BaseConfiguration serviceConfig;
    @Mock
    private Supplier<TenantContext> tenantContextSupplier;
    @Mock
    private ServiceIdService serviceIdService;
    @Mock
    private Tracer tracer;
    @Mock
    private AccessClientProviderFactory factory;
    /**
     * Records the config object the provider passes to factory.create, so tests can check the
     * derived URL and key after get() returns or throws.
     */
    @Captor
    private ArgumentCaptor<AccessClientConfigProvider> configArgumentCaptor;
    /**
     * Built from the mocks above for each test, so cached tenant providers and the stopped state
     * never carry over between tests.
     */
    @InjectMocks
    private MultiTenantAccessClientProvider provider;

    @Test
    void shouldFailWhenNoTenantContext() {
        // The tenant lookup fails first, so get() must fail before it builds any config or touches
        // the factory.
        doThrow(TenantNotFoundException.class)
                .when(tenantContextSupplier).get();
        assertThrows(TenantNotFoundException.class, provider::get);
        // Calls that matched a stub count as verified under strict stubs, so this fails only on
        // calls no stub covers.
        verifyNoMoreInteractions(serviceConfig, tracer, tenantContextSupplier, factory);
    }

    @Test
    void shouldCreateTenantAccessProvider() {
        doShouldCreateTenantAccessProvider("https://foo.test");
    }

    @Test
    void shouldCreateTenantAccessProviderWithTrailingSlashInJpdUrl() {
        doShouldCreateTenantAccessProvider("https://foo.test/");
    }

    /**
     * Shared body for both URL forms; SneakyThrows lets checked exceptions from closing the client
     * pass without a throws clause.
     */
    @SneakyThrows
    void doShouldCreateTenantAccessProvider(String jpdUrl) {
        String tenantId = "tenant1";
        TenantContext context = TenantContext.builder()
                .id(tenantId)
                .joinKey("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE")
                .jpdUrl(jpdUrl)
                .masterKey("masterKey1")
                .additionalProperties(Map.of())
                .build();
        doReturn(context)
                .when(tenantContextSupplier).get();
        // The provider is expected to read the system config while it builds a tenant provider;
        // strict stubs fail the test if it does not.
        doReturn(sysConfig).when(serviceConfig).getSysConfig();
        // Stub actual creation
        AccessBridge expectedAccessClient = mock(AccessBridge.class);
        TenantAccessClientProvider tenantProvider = mock(TenantAccessClientProvider.class);
        doReturn(expectedAccessClient)
                .when(tenantProvider).get();
        // same() requires the provider to pass exactly the injected instances, and the captor
        // keeps the config argument for the assertions below.
        doReturn(tenantProvider)
                .when(factory).create(same(tenantId), same(serviceConfig), configArgumentCaptor.capture(), same(serviceIdService), same(tracer));

        // Access client is created using the specified context
        try (AccessBridge accessClient = provider.get()) {
            // The provider must return the tenant provider's client itself, not a wrapper.
            assertSame(expectedAccessClient, accessClient);
        }
        assertThat(configArgumentCaptor.getValue().getAccessUrl(), equalTo("https://foo.test/access"));
        // The join key is passed through unchanged from the tenant context.
        assertThat(configArgumentCaptor.getValue().getAccessJoinKey(), equalTo("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE"));

        verifyNoMoreInteractions(serviceConfig, tracer, tenantContextSupplier, factory);
    }

    @Test
    void shouldFailWhenTenantAccessProviderFails() {
        // Stub context resolution
        String tenantId = "tenant1";
        TenantContext context = TenantContext.builder()
                .id(tenantId)
                .joinKey("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE")
                .jpdUrl("https://foo.test/")
                .masterKey("masterKey1")
                .additionalProperties(Map.of())
                .build();
        // Stubbed before the failure so the test proves the system config is still read when the
        // tenant provider later fails.
        doReturn(sysConfig).when(serviceConfig).getSysConfig();
        doReturn(context)
                .when(tenantContextSupplier).get();
        // Stub access provider construction failure
        TenantAccessClientProvider tenantProvider = mock(TenantAccessClientProvider.class);
        // The failure comes from the tenant provider's get(), not from the factory, so config
        // capture still happens before the throw.
        doThrow(AccessJoinNotReadyException.class)
                .when(tenantProvider).get();
        doReturn(tenantProvider)
                .when(factory).create(same(tenantId), same(serviceConfig), configArgumentCaptor.capture(), same(serviceIdService), same(tracer));

        // Provider creation fails
        assertThrows(AccessJoinNotReadyException.class, provider::get);
        // Expected configuration was provided
        assertThat(configArgumentCaptor.getValue().getAccessUrl(), equalTo("https://foo.test/access"));
        // The config is checked even on failure, which confirms the factory was called before the
        // exception propagated.
        assertThat(configArgumentCaptor.getValue().getAccessJoinKey(), equalTo("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE"));

        verifyNoMoreInteractions(serviceConfig, tracer, tenantContextSupplier, factory);
    }

    @Test
    void shouldFailWhenShutdownInProgress() {
        // Stopping before any get() must make get() throw AccessClientException without asking the
        // supplier for a tenant.
        provider.stop();
        assertThrows(AccessClientException.class, provider::get);
        verifyNoMoreInteractions(serviceConfig, tracer, tenantContextSupplier, factory);
    }

    @SneakyThrows
    @Test
    void shouldCreateTenantAccessProviderOnlyOncePerTenant() {
        // Single tenant reached by many threads at once.
        TenantContext context = TenantContext.builder()
                .id("tenant1")
                .joinKey("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE")
                .jpdUrl("https://foo.test")
                .masterKey("masterKey1")
                .additionalProperties(Map.of())
                .build();
        doReturn(context)
                .when(tenantContextSupplier).get();
        doReturn(sysConfig).when(serviceConfig).getSysConfig();
        // Stub actual creation
        AccessBridge expectedAccessClient = mock(AccessBridge.class);
        TenantAccessClientProvider tenantProvider = mock(TenantAccessClientProvider.class);
        doReturn(expectedAccessClient)
                .when(tenantProvider).get();
        // Any arguments match, so only the call count at the end limits how often the factory may
        // be used.
        doReturn(tenantProvider)
                .when(factory).create(anyString(), any(), any(), any(), any());
        // Run multithreaded
        ExecutorService executorService = Executors.newFixedThreadPool(10);
        List<Future<AccessBridge>> futures = new ArrayList<>();
        // 500 tasks on 10 threads make it likely that several get() calls for the same tenant
        // overlap.
        for (int i = 0; i < 500; i++) {
            futures.add(executorService.submit(provider::get));
        }
        // shutdown() lets queued tasks finish; f.get() below blocks until each one is done.
        executorService.shutdown();
        for (Future<AccessBridge> f : futures) {
            AccessBridge accessClientFacade = f.get();
            assertThat(accessClientFacade, sameInstance(expectedAccessClient));
        }
        // Exactly one create across all 500 calls, so the provider must build and cache a tenant's
        // provider atomically.
        verify(factory, times(1)).create(anyString(), any(), any(), any(), any());

        verifyNoMoreInteractions(serviceConfig, tracer, tenantContextSupplier, factory);
    }

    @SneakyThrows
    @Test
    void shouldCreateOneAccessProviderPerTenant() {
        TenantContext tenant1 = TenantContext.builder()
                .id("tenant1")
                .joinKey("11111111111111111111111111111111")
                .jpdUrl("https://tenant1.test")
                .masterKey("masterKey1")
                .additionalProperties(Map.of())
                .build();
        TenantContext tenant2 = TenantContext.builder()
                .id("tenant2")
                .joinKey("22222222222222222222222222222222")
                .jpdUrl("https://tenant2.test")
                .masterKey("masterKey2")
                .additionalProperties(Map.of())
                .build();
        doReturn(sysConfig).when(serviceConfig).getSysConfig();
        // Stub access providers
        TenantAccessClientProvider tenantProvider1 = mock(TenantAccessClientProvider.class);
        // Each tenant provider returns one fixed mock client, so repeated get() calls on it give
        // the same instance.
        doReturn(mock(AccessBridgeImpl.class))
                .when(tenantProvider1).get();
        doReturn(tenantProvider1)
                .when(factory).create(anyString(), any(), configFromContext(tenant1), any(), any());
        TenantAccessClientProvider tenantProvider2 = mock(TenantAccessClientProvider.class);
        doReturn(mock(AccessBridgeImpl.class))
                .when(tenantProvider2).get();
        doReturn(tenantProvider2)
                .when(factory).create(anyString(), any(), configFromContext(tenant2), any(), any());
        // Resolve tenants
        doReturn(tenant1).doReturn(tenant2).doReturn(tenant1).doReturn(tenant2)
                .when(tenantContextSupplier).get();

        // Access client is created using the specified context
        assertThat(provider.get(), sameInstance(tenantProvider1.get()));
        // The second call resolves tenant2 and must use its own provider, not the one cached for
        // tenant1.
        assertThat(provider.get(), sameInstance(tenantProvider2.get()));
        // The third call sees tenant1 again and must reuse the cached provider.
        assertThat(provider.get(), sameInstance(tenantProvider1.get()));
        assertThat(provider.get(), sameInstance(tenantProvider2.get()));

        // Two get() calls per tenant but one create each, so providers are cached per tenant.
        verify(factory, times(1)).create(anyString(), any(), configFromContext(tenant1), any(), any());
        verify(factory, times(1)).create(anyString(), any(), configFromContext(tenant2), any(), any());

        verifyNoMoreInteractions(serviceConfig, tracer, tenantContextSupplier, factory);
    }

    @SneakyThrows
    @Test
    void shutdownClosesAllTenantsProviders() {
        TenantContext tenant1 = TenantContext.builder()
                .id("tenant1")
                .joinKey("11111111111111111111111111111111")
                .jpdUrl("https://tenant1.test")
                .masterKey("masterKey1")
                .additionalProperties(Map.of())
                .build();
        TenantContext tenant2 = TenantContext.builder()
                .id("tenant2")
                .joinKey("22222222222222222222222222222222")
                .jpdUrl("https://tenant2.test")
                .masterKey("masterKey2")
                .additionalProperties(Map.of())
                .build();
        doReturn(sysConfig).when(serviceConfig).getSysConfig();
        // Stub access providers
        TenantAccessClientProvider tenantProvider1 = mock(TenantAccessClientProvider.class);
        doReturn(mock(AccessBridgeImpl.class))
                .when(tenantProvider1).get();
        doReturn(tenantProvider1)
                .when(factory).create(anyString(), any(), configFromContext(tenant1), any(), any());
        TenantAccessClientProvider tenantProvider2 = mock(TenantAccessClientProvider.class);
        doReturn(mock(AccessBridgeImpl.class))
                .when(tenantProvider2).get();
        doReturn(tenantProvider2)
                .when(factory).create(anyString(), any(), configFromContext(tenant2), any(), any());
        // Resolve tenants
        doReturn(tenant1)
                .when(tenantContextSupplier).get();
        // One get() per tenant, with the supplier re-stubbed in between, so both tenant providers
        // exist before stop().
        provider.get();
        doReturn(tenant2)
                .when(tenantContextSupplier).get();
        provider.get();

        // Shutdown invokes stop on all providers
        provider.stop();
        // stop() must be forwarded exactly once to each cached tenant provider.
        verify(tenantProvider1, times(1)).stop();
        verify(tenantProvider2, times(1)).stop();

        verifyNoMoreInteractions(serviceConfig, tracer, tenantContextSupplier, factory);
    }

    /**
     * Builds an inline argument matcher; argThat registers it and returns null, so it only works
     * as an argument inside a stub or verify call.
     */
    private AccessClientConfigProvider configFromContext(TenantContext context) {
        return argThat(new ArgumentMatcher<AccessClientConfigProvider>() {
            @Override
            public boolean matches(AccessClientConfigProvider argument) {
                return (context.getJpdUrl() + "/access").equals(argument.getAccessUrl()) && context.getJoinKey().equals(argument.getAccessJoinKey());
            }

            // Declares the argument type this matcher accepts.
            public Class<?> type() {
                return AccessClientConfigProvider.class;
            }
        });
    }
}
