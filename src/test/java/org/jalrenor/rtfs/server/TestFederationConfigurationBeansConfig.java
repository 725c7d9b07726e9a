/*
 * Spring test configuration that supplies beans the server tests need: a service id service with a
 * fixed id, the test app configuration provider with data-source setup on, a no-op observation
 * registry as a fallback, and a task scheduler.
 */
package org.jalrenor.rtfs.server;

import io.micrometer.observation.ObservationRegistry;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.serviceid.DefaultTenantServiceIdService;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.environment.TestAppConfigurationFakeProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@TestConfiguration
public class TestFederationConfigurationBeansConfig {

    @Bean
    ServiceIdService serviceIdService() {
        DefaultTenantServiceIdService defaultTenantServiceIdService = new DefaultTenantServiceIdService();
        // Fixes the id on the new instance before any bean that depends on it can read it.
        defaultTenantServiceIdService.setServiceIdIfNeeded("jfrt@013330000");
        return defaultTenantServiceIdService;
    }

    @Bean
    public TestAppConfigurationFakeProvider testAppConfigurationProvider() throws ArtifactoryFederationException {
        // true makes the provider run the real data-source setup, so tests using this config need
        // the database settings.
        return new TestAppConfigurationFakeProvider(true);
    }

    @Bean
    @ConditionalOnMissingBean
    public ObservationRegistry testObservationRegistry() {
        return ObservationRegistry.NOOP;
    }

    @Bean
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        return new ThreadPoolTaskScheduler();
    }
}
