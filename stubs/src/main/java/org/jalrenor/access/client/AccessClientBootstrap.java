/*
 * Stand-in for the maker's Access client library: joins a client to Access with the join key and
 * hands the joined client on. The stand-in has no router, so the registration data is only logged.
 */
package org.jalrenor.access.client;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.confstore.AccessClientConfigStore;
import org.jalrenor.access.router.registration.RouterRegistrationData;

@Slf4j
public class AccessClientBootstrap {

    private final AccessClient accessClient;

    public AccessClientBootstrap(AccessClient joinClient, Supplier<AccessClientConfigStore> configStore,
                                 Supplier<String> joinKey) {
        this(joinClient, configStore, joinKey, null);
    }

    public AccessClientBootstrap(AccessClient joinClient, Supplier<AccessClientConfigStore> configStore,
                                 Supplier<String> joinKey, Supplier<RouterRegistrationData> routerRegistration) {
        AccessClientConfigStore store = configStore.get();
        var joined = joinClient.registry().join(joinKey.get());
        log.info("Service {} node {} joined Access: {}", store.getServiceId(), store.getServiceNodeId(), joined);
        if (routerRegistration != null) {
            log.info("No router to register with: {}", routerRegistration.get());
        }
        this.accessClient = joinClient;
    }

    public AccessClient getAccessClient() {
        return accessClient;
    }
}
