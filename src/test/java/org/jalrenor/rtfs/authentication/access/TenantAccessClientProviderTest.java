/*
 * Unit tests for TenantAccessClientProvider that drive its get, join scheduling, rescheduling and
 * stop paths with Mockito mocks. setUp opens the @Mock fields and stubs a chain from
 * appConfiguration through sysConfig to sysConfigHelper. It also wraps a real
 * AccessClientLocalConfiguration in a spy, so single getters can be overridden per test. Most
 * tests build a fresh provider and put a mocked future straight into its accessClientFuture field;
 * where a join could be resubmitted they also pass a mocked executor through setExecutor. Each
 * test then stubs the future's timed get and checks the exception type, the interrupt flag, or the
 * calls to cancel, close and submit that follow.
 */
package org.jalrenor.rtfs.authentication.access;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.sysconf.SysConfig;
import com.jalrenor.sysconf.SysConfigHelper;

import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.cert.CertClient;
import org.jalrenor.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jalrenor.access.client.registry.RegistryClient;
import org.jalrenor.access.client.system.SystemClient;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.key.join.JoinKeyBootstrapper;
import org.jalrenor.access.router.RouterGrpcClient;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.tracing.Tracer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.ArgumentsProvider;
import org.junit.jupiter.params.provider.ArgumentsSource;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

class TenantAccessClientProviderTest {

    /**
     * Passed to every provider built here; no assertion reads it back.
     */
    private static final String TENANT_ID = "test_tenant";

    /**
     * Handed to providers through setExecutor so that a join is submitted to this mock and never
     * run in the background. Stubbing submit lets a test capture the callable.
     */
    @Mock
    private ExecutorService executor;
    @Mock
    private BaseConfiguration appConfiguration;
    @Mock
    SysConfigHelper sysConfigHelper;
    @Mock
    SysConfig sysConfig;
    private AccessClientConfigProvider accessClientConfig;
    @Mock
    private ServiceIdService serviceIdService;
    @Mock
    private Tracer tracer;
    /**
     * Put directly into provider.accessClientFuture; the provider's timed get on it decides each
     * outcome tested here.
     */
    @Mock
    private Future<AccessBridge> accessClientFuture;
    /**
     * The value the future yields on success: get is expected to return it, and stop is expected
     * to close it.
     */
    @Mock
    private AccessBridge accessClientFacade;
    @Mock
    private JoinKeyBootstrapper joinKeyBootstrapper;

    @BeforeEach
    void setUp() {
        // Must run before any when(...) call below; otherwise the annotated fields are still null.
        MockitoAnnotations.openMocks(this);

        // With the next lines, these stubs make appConfiguration.getSysConfig().helper() return a
        // helper that holds these URLs, this read timeout and this join key.
        when(sysConfigHelper.getBootstrapKeyReadTimeoutMs()).thenReturn(1L);
        when(sysConfigHelper.getAccessUrl()).thenReturn("http://localhost:8082");
        when(sysConfigHelper.getRouterUrl()).thenReturn("http://localhost:8082");
        when(sysConfigHelper.getJoinKey()).thenReturn(Optional.of("cc949ef041b726994a225dc20e018f23"));
        when(sysConfig.helper()).thenReturn(sysConfigHelper);
        when(appConfiguration.getSysConfig()).thenReturn(sysConfig);
        when(serviceIdService.getServiceId()).thenReturn(ServiceId.valueOf("jfrtfs@012345678"));

        // Stubbing the spy with when(...) invokes the real getNodeId once while the stub is being
        // set. That call reads only from the mocked sysConfig.
        accessClientConfig = Mockito.spy(new AccessClientLocalConfiguration(sysConfig));
        when(accessClientConfig.getNodeId()).thenReturn("123");
    }

    @Test
    void getAccessClient_withSuccessfulJoin() throws Exception {
        TenantAccessClientProvider provider = new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer);
        // Assigning the field skips any scheduling, so get only waits on this stubbed future.
        provider.accessClientFuture = accessClientFuture;
        when(accessClientFuture.get(Mockito.anyLong(), any())).thenReturn(accessClientFacade);

        AccessBridge accessClient = provider.get();

        assertEquals(accessClientFacade, accessClient);
        verify(accessClientFuture).get(Mockito.anyLong(), any());
    }

    @Test
    void getAccessClient_withInterruptedException() throws Exception {
        TenantAccessClientProvider provider = new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer);
        provider.accessClientFuture = accessClientFuture;
        // The test expects the provider to turn an interrupted wait into AccessClientException and
        // to set the interrupt flag again on the calling thread.
        when(accessClientFuture.get(Mockito.anyLong(), any())).thenThrow(new InterruptedException());

        assertThrows(AccessClientException.class, provider::get);
        assertTrue(Thread.currentThread().isInterrupted());
    }

    @Test
    void getAccessClient_withExecutionException() throws Exception {
        // A spy is needed to verify the internal call to rescheduleAccessJoin; the mocked executor
        // keeps that reschedule from running a real join.
        TenantAccessClientProvider provider = Mockito.spy(new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer));
        provider.accessClientFuture = accessClientFuture;
        provider.setExecutor(executor);
        // An ExecutionException with a plain Throwable cause is expected to surface as
        // AccessJoinNotReadyException and to trigger a reschedule.
        when(accessClientFuture.get(Mockito.anyLong(), any())).thenThrow(new ExecutionException(new Throwable()));

        assertThrows(AccessJoinNotReadyException.class, provider::get);
        Mockito.verify(provider).rescheduleAccessJoin();
    }

    @Test
    void getAccessClient_withTimeoutException() throws Exception {
        TenantAccessClientProvider provider = new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer);
        provider.accessClientFuture = accessClientFuture;
        provider.setExecutor(executor);
        when(accessClientFuture.get(Mockito.anyLong(), any())).thenThrow(new ExecutionException(new TimeoutException()));

        // The TimeoutException is wrapped in an ExecutionException, yet it is expected as the
        // direct cause of AccessJoinNotReadyException, so the provider must unwrap one level.
        AccessJoinNotReadyException exception = assertThrows(AccessJoinNotReadyException.class, provider::get);
        assertTrue(exception.getCause() instanceof TimeoutException);
    }

    @Test
    void getAccessClient_withTimeoutException_withSharedJfrogUrl() throws Exception {
        // Same scenario as the previous test, except the shared URL setting (read with an
        // empty-string default) now returns a URL; the outcome must not change.
        when(sysConfig.get("shared.jfrogUrl", "")).thenReturn("http://localhost:8082");
        TenantAccessClientProvider provider = new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer);
        provider.accessClientFuture = accessClientFuture;
        provider.setExecutor(executor);
        when(accessClientFuture.get(Mockito.anyLong(), any())).thenThrow(new ExecutionException(new TimeoutException()));

        AccessJoinNotReadyException exception = assertThrows(AccessJoinNotReadyException.class, provider::get);
        assertTrue(exception.getCause() instanceof TimeoutException);
    }

    @Test
    void scheduleAccessJoinIfNeeded_withAccessClientFutureNotNull() {
        TenantAccessClientProvider provider = new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer);
        provider.accessClientFuture = accessClientFuture;
        provider.setExecutor(executor);

        provider.scheduleAccessJoinIfNeeded();

        // An existing future means a join is already in flight, so scheduling must not submit
        // another callable.
        Mockito.verify(executor, Mockito.never()).submit(any(Callable.class));
    }

    @Test
    void testJoinedAccessWithoutRouter() {
        // isRegisterToRouter is left unstubbed here, so the Mockito default of false sends
        // joinAccess down the path without router registration.
        when(accessClientConfig.getNodeId()).thenReturn("test_node_id");
        when(accessClientConfig.getRouterUrl()).thenReturn("http://localhost:8079");
        when(joinKeyBootstrapper.getJoinKey()).thenReturn("cc949ef041b726994a225dc20e018f23");
        // The provider is a spy so that setupAccess can replace createAccessClient with a mocked
        // client.
        TenantAccessClientProvider provider = Mockito.spy(new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer));
        setupAccess(provider);

        assertDoesNotThrow(provider::joinAccess);
    }

    @Test
    void testJoinedAccessWithRouter() {
        when(accessClientConfig.getNodeId()).thenReturn("test_node_id");
        when(accessClientConfig.getRouterUrl()).thenReturn("http://localhost:8079");
        when(joinKeyBootstrapper.getJoinKey()).thenReturn("cc949ef041b726994a225dc20e018f23");
        // Returning true makes joinAccess also go through the router registration step, served by
        // the mocked RouterGrpcClient.
        when(appConfiguration.isRegisterToRouter()).thenReturn(true);
        TenantAccessClientProvider provider = Mockito.spy(new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer));
        setupAccess(provider);

        assertDoesNotThrow(provider::joinAccess);
    }

    /**
     * Stubs every collaborator joinAccess reaches on the mocked client so the join can finish
     * without a network. Both useAuth overloads return the same client for chaining, and
     * sub-clients come from system, cert, registry and router.
     */
    private static void setupAccess(TenantAccessClientProvider provider) {

        AccessClient accessClient = mock(AccessClient.class);
        SystemClient systemClient = mock(SystemClient.class);
        CertClient certClient = mock(CertClient.class);
        RegistryClient registryClient = mock(RegistryClient.class);
        JsonNode json = mock(JsonNode.class);

        when(provider.createAccessClient()).thenReturn(accessClient);
        when(accessClient.useAuth(any())).thenReturn(accessClient);
        when(accessClient.useAuth(any(), any())).thenReturn(accessClient);
        when(accessClient.system()).thenReturn(systemClient);
        when(accessClient.cert()).thenReturn(certClient);
        when(accessClient.registry()).thenReturn(registryClient);
        when(accessClient.router()).thenReturn(mock(RouterGrpcClient.class));

        when(registryClient.join(any())).thenReturn(json);
        // get("token") returns the same mock, so registry join(...).get("token").textValue()
        // yields "token".
        when(json.get("token")).thenReturn(json);
        when(json.textValue()).thenReturn("token");

        when(certClient.getRootCertificate()).thenReturn(mock(Certificate.class));

        // A single startup ping retry; since ping is stubbed to do nothing, the first ping
        // succeeds.
        when(systemClient.getStartupPingRetries()).thenReturn(1);

        doNothing().when(accessClient).ping();
        doNothing().when(accessClient).updateRootCertificate(any());
    }

    @Test
    @SneakyThrows
    void scheduleAccessJoinIfNeeded_withAccessClientFutureNull() {
        when(accessClientConfig.getNodeId()).thenReturn("test_node_id");
        when(accessClientConfig.getRouterUrl()).thenReturn("http://localhost:8079");
        when(accessClientConfig.getAccessJoinKey()).thenReturn("JJJJJJJJJJJJJJJJJJJJJ");
        when(accessClientConfig.getMaxJoinRetries()).thenReturn(10);
        TenantAccessClientProvider provider = Mockito.spy(new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer));
        // Captures the callable passed to executor.submit so the test can run the join body itself
        // on this thread.
        ArgumentCaptor<Callable<AccessBridge>> callableCaptor = ArgumentCaptor.forClass(Callable.class);
        Future<AccessBridge> mockFuture = mock(Future.class);
        when(executor.submit(callableCaptor.capture())).thenReturn(mockFuture);
        AccessClientBootstrap accessClientBootstrap = mock(AccessClientBootstrap.class);
        AccessClient accessClient = mock(AccessClient.class);
        GrpcPlatformConfigClient grpcPlatformConfigClient = mock(GrpcPlatformConfigClient.class);
        when(accessClient.cachedGrpcPlatformConfigs()).thenReturn(grpcPlatformConfigClient);
        when(accessClientBootstrap.getAccessClient()).thenReturn(accessClient);
        // doReturn is used instead of when(...) so the real createAccessClientBootstrap is not
        // invoked while the spy is being stubbed.
        Mockito.doReturn(accessClientBootstrap).when(provider).createAccessClientBootstrap(any(), any());
        provider.setExecutor(executor);
        // A null future is the case in which scheduling must submit a new join.
        provider.accessClientFuture = null;

        provider.scheduleAccessJoinIfNeeded();
        Callable<AccessBridge> joinAccessCallable = callableCaptor.getValue();
        // Calling the captured callable runs the join synchronously. Its AccessBridge result is
        // AutoCloseable, so try-with-resources closes it after the verifications.
        try (var ignore = joinAccessCallable.call()) {

            Mockito.verify(provider).createAccessClientBootstrap(any(), any());
            Mockito.verify(executor).submit(joinAccessCallable);
            Mockito.verify(provider).createAccessClientBootstrap(any(), any());
        }
    }

    @Test
    void rescheduleAccessJoin_withAccessClientFutureNull() {
        TenantAccessClientProvider provider = new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer);
        provider.accessClientFuture = null;

        // With no future present, rescheduling is expected to leave the field null rather than
        // create one.
        provider.rescheduleAccessJoin();

        assertNull(provider.accessClientFuture);
    }

    @Test
    void stop_withAccessClientFutureNotNull() throws Exception {
        TenantAccessClientProvider provider = new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer);
        provider.accessClientFuture = accessClientFuture;
        // Five seconds is the join wait duration. The timed get is matched with anyLong, so the
        // test doesn't depend on how that duration is converted.
        when(accessClientConfig.getWaitJoinDuration()).thenReturn(Duration.ofSeconds(5));
        when(accessClientFuture.cancel(true)).thenReturn(true);
        when(accessClientFuture.get(Mockito.anyLong(), any())).thenReturn(accessClientFacade);

        provider.stop();

        // stop is expected to cancel the future with interruption and still close the bridge the
        // future's get returns.
        verify(accessClientFuture).cancel(true);
        verify(accessClientFacade).close();
    }

    /**
     * Supplies four exception types, one per run: interruption, cancellation, execution failure
     * and timeout.
     */
    static class ExceptionsProvider implements ArgumentsProvider {
        @Override
        public Stream<? extends Arguments> provideArguments(ExtensionContext context) {
            return Stream.of(new InterruptedException(), new CancellationException(), new ExecutionException(new Throwable()), new TimeoutException()).map(Arguments::of);
        }
    }

    @ParameterizedTest
    @ArgumentsSource(ExceptionsProvider.class)
    void stop_withAccessClientFuture_throwException(Throwable throwable) throws Exception {
        TenantAccessClientProvider provider = new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer);
        provider.accessClientFuture = accessClientFuture;
        when(accessClientConfig.getWaitJoinDuration()).thenReturn(Duration.ofSeconds(5));
        when(accessClientFuture.cancel(true)).thenReturn(true);
        // Whichever of these the timed get throws, stop must not let it escape (an escaping
        // exception would fail the test). It must still cancel, and it must never close a bridge
        // it never received.
        when(accessClientFuture.get(Mockito.anyLong(), any())).thenThrow(throwable);

        provider.stop();

        verify(accessClientFuture).cancel(true);
        verify(accessClientFacade, never()).close();
    }

    @Test
    void stop_withAccessClientFutureNull() {
        TenantAccessClientProvider provider = Mockito.spy(new TenantAccessClientProvider(TENANT_ID, appConfiguration, accessClientConfig, serviceIdService, tracer));
        provider.accessClientFuture = null;

        provider.stop();

        // With no future, stop must not touch the mocked future at all.
        Mockito.verifyNoInteractions(accessClientFuture);
    }
}
