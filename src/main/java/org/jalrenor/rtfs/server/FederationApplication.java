/*
 * Starts the federation service as a Spring Boot application built only from the classes listed in
 * @Import, with Boot's JDBC data source auto-configuration switched off. main runs the builder
 * from application(), which adds a LogbackContextInitializer before the context is refreshed. Once
 * every singleton has been created, the storedServiceId callback reads "service.id" through
 * ConfigsDao and, when that value is not null, passes it to ServiceIdService. The import list is
 * the only place that decides which resources, filters and services exist, so a new resource must
 * be added there.
 */
package org.jalrenor.rtfs.server;

import java.util.Optional;

import org.jalrenor.rtfs.DaoConfigBeans;
import org.jalrenor.rtfs.FullSyncConfigBeans;
import org.jalrenor.rtfs.HeavyQueryConfigBeans;
import org.jalrenor.rtfs.StreamConfigBeans;
import org.jalrenor.rtfs.authentication.LocalTokenProviderImpl;
import org.jalrenor.rtfs.authentication.RemoteTokenProviderImpl;
import org.jalrenor.rtfs.authentication.TokenAuthenticationService;
import org.jalrenor.rtfs.authentication.TokenExchangeClient;
import org.jalrenor.rtfs.authentication.TokenExchangeService;
import org.jalrenor.rtfs.authentication.TokenManagementService;
import org.jalrenor.rtfs.common.context.ContextPropagationConfigBeans;
import org.jalrenor.rtfs.common.network.NetworkConfigBeans;
import org.jalrenor.rtfs.common.rtfs.db.dao.ConfigsDao;
import org.jalrenor.rtfs.common.schedule.ScheduleConfigBeans;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.logic.batch.BatchConfigBeans;
import org.jalrenor.rtfs.logic.configs.ConfigsConfigBeans;
import org.jalrenor.rtfs.logic.events.RepoEventsConfigBeans;
import org.jalrenor.rtfs.logic.jpd.JpdConfigBeans;
import org.jalrenor.rtfs.logic.members.MembersManagementConfigBeans;
import org.jalrenor.rtfs.logic.service.heartbeat.HeartbeatServiceImpl;
import org.jalrenor.rtfs.logic.state.StateConfigBeans;
import org.jalrenor.rtfs.logic.support.SupportBundleConfigBeans;
import org.jalrenor.rtfs.logic.validation.ValidationConfigBeans;
import org.jalrenor.rtfs.server.web.WebConfig;
import org.jalrenor.rtfs.server.web.filters.TenantContextFilter;
import org.jalrenor.rtfs.server.web.filters.TokenAuthenticationFilter;
import org.jalrenor.rtfs.server.web.filters.TraceIdFilter;
import org.jalrenor.rtfs.server.web.resources.BatchResource;
import org.jalrenor.rtfs.server.web.resources.ChangeUrlResource;
import org.jalrenor.rtfs.server.web.resources.EventsResource;
import org.jalrenor.rtfs.server.web.resources.FullSyncResource;
import org.jalrenor.rtfs.server.web.resources.PingResource;
import org.jalrenor.rtfs.server.web.resources.RepoEventsResource;
import org.jalrenor.rtfs.server.web.resources.StateResource;
import org.jalrenor.rtfs.server.web.resources.SupportBundleResource;
import org.jalrenor.rtfs.server.web.resources.TokenExchangeResource;
import org.jalrenor.rtfs.server.web.resources.ValidationResource;
import org.jalrenor.rtfs.workers.WorkersBeanConfig;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * The federation service. Its parts are imported by name, with no scan. The pool is not a bean:
 * the DAOs take it from the configuration provider, so Boot makes no data source of its own.
 * Home is the "jf.product.home" system property; the configuration is <home>/var/etc/system.yaml.
 */
@SpringBootConfiguration
@EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
@Import({FederationAppConfiguration.class, DaoConfigBeans.class, WebConfig.class, TomcatCustomizer.class,
        TraceIdFilter.class, TenantContextFilter.class, TokenAuthenticationFilter.class, TokenAuthenticationService.class,
        LocalTokenProviderImpl.class, RemoteTokenProviderImpl.class, TokenManagementService.class, TokenExchangeClient.class,
        TokenExchangeService.class, NetworkConfigBeans.class, ConfigsConfigBeans.class, JpdConfigBeans.class,
        MembersManagementConfigBeans.class, RepoEventsConfigBeans.class, BatchConfigBeans.class,
        ContextPropagationConfigBeans.class, StreamConfigBeans.class, ScheduleConfigBeans.class, HeartbeatServiceImpl.class,
        SupportBundleConfigBeans.class, EventsResource.class, SupportBundleResource.class, TokenExchangeResource.class,
        RepoEventsResource.class, PingResource.class, BatchResource.class, ValidationConfigBeans.class, StateConfigBeans.class,
        ValidationResource.class, StateResource.class, ChangeUrlResource.class, HeavyQueryConfigBeans.class,
        FullSyncConfigBeans.class, FullSyncResource.class, WorkersBeanConfig.class})
public class FederationApplication {

    // The arguments go to SpringApplication.run unchanged, so Spring Boot turns any --key=value
    // arguments into environment properties.
    public static void main(String[] args) {
        application().run(args);
    }

    // Returns a builder that has not been run yet; main runs it. Because the initializer is added
    // here, every context started from this method gets the Logback setup.
    static SpringApplicationBuilder application() {
        // An initializer runs after the environment is prepared and before the context is
        // refreshed, so logging is configured before any bean is created.
        return new SpringApplicationBuilder(FederationApplication.class)
                .initializers(new LogbackContextInitializer());
    }

    /**
     * Before the server takes requests, the service id is the one its database was created with
     * (config "service.id"). The multi-tenant id service reads it itself and ignores this.
     */
    @Bean
    SmartInitializingSingleton storedServiceId(ServiceIdService serviceIdService, ConfigsDao configsDao) {
        // SmartInitializingSingleton runs once, after all non-lazy singletons exist, so ConfigsDao
        // and ServiceIdService are ready when it runs. If the config is null, Optional.ofNullable
        // makes an empty Optional and ifPresent skips the call, which leaves the current id as it
        // is. Any non-null value is passed on, and setServiceIdIfNeeded decides whether it
        // replaces the current id.
        return () -> Optional.ofNullable(configsDao.getConfig("service.id")).ifPresent(serviceIdService::setServiceIdIfNeeded);
    }
}
