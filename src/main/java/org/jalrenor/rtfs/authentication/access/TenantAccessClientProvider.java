package org.jalrenor.rtfs.authentication.access;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PreDestroy;
import jakarta.validation.constraints.NotNull;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.ServerInfo;
import org.jalrenor.access.client.confstore.AccessClientConfigStore;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.key.join.JoinKeyBootstrapper;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.common.tracing.Tracer;
import org.slf4j.MDC;

import static java.util.Optional.ofNullable;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Supplies one Access bridge per tenant by joining Access lazily and sharing a single join future
 * among all callers; a failed join is dropped so that the next caller starts a new one.
 */
@Slf4j
public class TenantAccessClientProvider implements Supplier<AccessBridge> {

    private final Object lock = new Object();

    /**
     * Joins run on the common pool unless setExecutor replaces it, so the join never runs on the
     * calling thread.
     */
    private ExecutorService joinExecutor = ForkJoinPool.commonPool();

    private final BaseConfiguration appConfiguration;
    private final AccessClientConfigProvider accessClientConfig;

    private final ServiceIdService serviceIdService;

    private final Tracer tracer;

    private final String tenantId;

    private final JoinKeyBootstrapper joinKeyBootstrapper;

    /**
     * Volatile so that the unlocked null checks in the double-checked locking see a future
     * assigned by another thread.
     */
    @VisibleForTesting
    volatile Future<AccessBridge> accessClientFuture;

    public TenantAccessClientProvider(String tenantId,
                                      BaseConfiguration appConfiguration,
                                      AccessClientConfigProvider accessConfigurationProvider,
                                      ServiceIdService serviceIdService,
                                      Tracer tracer) {
        this.tenantId = tenantId;
        this.appConfiguration = appConfiguration;
        this.accessClientConfig = accessConfigurationProvider;
        this.serviceIdService = serviceIdService;
        this.tracer = tracer;

        this.joinKeyBootstrapper = new JoinKeyBootstrapper(appConfiguration.getSysConfig(),
                appConfiguration.getSysConfig().helper().getBootstrapKeyReadTimeoutMs());
    }

    @Override
    public AccessBridge get() {
        scheduleAccessJoinIfNeeded();
        Future<AccessBridge> future = accessClientFuture;
        if (future == null) {
            synchronized (lock) {
                scheduleAccessJoinIfNeeded();
                future = accessClientFuture;
            }
        }

        try {
            // Get the returned value from the join task, if it is done,
            // or wait for the join method to finish
            return future.get(
                    accessClientConfig.getWaitJoinDuration().toMillis(), MILLISECONDS);
        } catch (InterruptedException e) {
            // Restore the interrupt flag, which catching InterruptedException clears, so the
            // caller can still see it.
            Thread.currentThread().interrupt();
            throw new AccessClientException("Access Join interrupted", e);
        } catch (ExecutionException e) {
            // Reset before throwing so the failed future is not returned again; the next caller
            // submits a fresh join.
            synchronized (lock) {
                if (accessClientFuture == future) {
                    rescheduleAccessJoin();
                }
            }
            var cause = e.getCause();
            String reason = ofNullable(cause)
                    .map(Throwable::getMessage)
                    .orElse("Unknown reason");
            // If failed, the calling thread throws an exception as if it ran the join method.
            // In addition, the join is rescheduled, to be retried by the next thread that arrives.
            throw new AccessJoinNotReadyException("Failure occurred while joining Access, please try again later: " +
                    reason, cause);
        } catch (TimeoutException e) {
            // Note: if the timeout occurred, next callers still wait for this scheduled join, and a new join
            // is not started
            throw new AccessJoinNotReadyException(
                    "Timed out waiting for Access Join, please try again later");
        }
    }

    @VisibleForTesting
    void setExecutor(ExecutorService executor) {
        this.joinExecutor = executor;
    }

    /**
     * The Access join task is scheduled using a double-checked locking.
     * If the Access join was not yet scheduled, it is scheduled lazily.
     * The join task is created once and is not repeated unless the join result returned in
     * the get() method is a failure.
     * If the join returned by the get() method fails, the future is reset and the next caller
     * schedules a new join task.
     */
    @VisibleForTesting
    void scheduleAccessJoinIfNeeded() {
        // Once a join is scheduled, callers skip the lock entirely.
        if (accessClientFuture == null) {
            synchronized (lock) {
                if (accessClientFuture == null) {
                    log.info("Scheduling Access join...");
                    // Submit returns at once; the submitting thread waits for the result in get()
                    // like every other caller.
                    accessClientFuture = joinExecutor.submit(this::joinAccess);
                    log.debug("Access join is scheduled");
                }
            }
        }
    }

    /**
     * The Access join task future is set to null, so another thread can start it again when it is called.
     */
    @VisibleForTesting
    void rescheduleAccessJoin() {
        if (accessClientFuture != null) {
            synchronized (lock) {
                if (accessClientFuture != null) {
                    log.warn("Access Join failed, reset for trying again next time");
                    accessClientFuture = null;
                }
            }
        }
    }

    @VisibleForTesting
    AccessBridge joinAccess() {
        // MDC is thread-local, so the trace id is set on the executor thread running the join and
        // removed when the block closes.
        try (var ignoreMdc = MDC.putCloseable("uber-trace-id", tracer.getTraceId())) {
            log.info("Started Access join...");
            var joinClient = createAccessClient().useAuth(null);
            String nodeId = accessClientConfig.getNodeId();
            ServiceId serviceId = serviceIdService.getServiceId();
            // One store, built from the service id and node id, is handed to the bootstrap and
            // also read by the router registration supplier.
            AccessClientConfigStore configStore = new InMemoryAccessConfigStore(serviceId, nodeId);
            AccessClientBootstrap accessClientBootstrap = createAccessClientBootstrap(joinClient, configStore);

            log.info("Successfully joined Access");
            return new AccessBridgeImpl(accessClientBootstrap.getAccessClient(), accessClientConfig, serviceId,
                    tenantId);
        }
    }

    @NotNull
    @VisibleForTesting
    AccessClientBootstrap createAccessClientBootstrap(AccessClient joinClient, AccessClientConfigStore configStore) {
        // The registration data is built inside a supplier, so it is only created when the
        // bootstrap asks for it.
        if (appConfiguration.isRegisterToRouter()) {
            log.info("Using accessClientBootstrap with router registration");
            Supplier<RouterRegistrationData> routerRegistrationDataSupplier =
                    () -> new AppRouterRegistrationData(configStore.getServiceId(),
                            configStore.getServiceNodeId(), appConfiguration.getContextPath()).build();
            return new AccessClientBootstrap(joinClient,
                    () -> configStore,
                    joinKeyBootstrapper::getJoinKey,
                    routerRegistrationDataSupplier);
        } else {
            log.info("Using accessClientBootstrap without router registration");
            return new AccessClientBootstrap(joinClient,
                    () -> configStore,
                    joinKeyBootstrapper::getJoinKey);
        }
    }

    /**
     * @return A newly created {@link AccessClient} instance.
     */
    @VisibleForTesting
    AccessClient createAccessClient() {
        ServiceId serviceId = serviceIdService.getServiceId();
        String accessUrl = accessClientConfig.getAccessUrl();
        String grpcTarget = accessClientConfig.getRouterUrl();
        log.debug("Joining Access at URL: {} with gRPC target at: {}", accessUrl, grpcTarget);
        // Math.toIntExact throws ArithmeticException for timeouts above Integer.MAX_VALUE ms,
        // which is 2,147,483,647 ms or about 24.8 days.
        return AccessClientBuilder.newBuilder()
                .serviceId(serviceId)
                .serverUrl(accessUrl)
                .grpcUrl(grpcTarget)
                .traceIdExtractor(tracer)
                .platformConfigCacheSize(0L) // Do not cache platform config
                .connectionTimeout(Math.toIntExact(accessClientConfig.getConnectionTimeout().toMillis()))
                .socketTimeout(Math.toIntExact(accessClientConfig.getSocketTimeout().toMillis()))
                .startupPingRetries(accessClientConfig.getMaxJoinRetries())
                .serverInfo(ServerInfo.builder()
                        .server("rtfs")
                        .serverVersion(appConfiguration.getVersion())
                        .serverRevision(appConfiguration.getRevision())
                        .build())
                .create();
    }

    @PreDestroy
    public void stop() {
        if (accessClientFuture != null) {
            synchronized (lock) {
                if (accessClientFuture != null) {
                    try {
                        // If the join is still running, cancel makes the get below throw
                        // CancellationException. If the join already finished, cancel has no
                        // effect, get returns the bridge, and the bridge is closed.
                        accessClientFuture.cancel(true);
                        AccessBridge clientFacade = accessClientFuture.get(accessClientConfig.getWaitJoinDuration().toMillis(),
                                MILLISECONDS);
                        clientFacade.close();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (CancellationException e) {
                        log.debug("Close Access client cancelled", e);
                    } catch (Exception e) {
                        // It's not an error if it is failed to close the client
                        log.warn("Failed to close Access client", e);
                    }
                }
            }
        }
    }
}
