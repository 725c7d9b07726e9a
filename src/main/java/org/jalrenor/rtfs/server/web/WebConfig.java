package org.jalrenor.rtfs.server.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ApplicationPath;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.server.ResourceConfig;
import org.jalrenor.rtfs.server.web.filters.TokenAuthenticationFilter;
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
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * Resource configuration is the context in which the service's rest api is running
 * It is based on jersey.
 */
@Slf4j
@Configuration
@ApplicationPath("api")
public class WebConfig extends ResourceConfig {

    /**
     * Filters listed here join the Jersey pipeline and run on every request under the "api"
     * application path; the exception mappers answer the filter's refusals and the services'
     * failures. The resources under "v1" hand each request on to its service.
     */
    private static final Set<Class<?>> JAX_RS_CLASSES_TO_REGISTER = Set.of(
            TokenAuthenticationFilter.class,
            UnauthorizedExceptionMapper.class,
            ArtifactoryFederationExceptionMapper.class,
            EventsResource.class,
            SupportBundleResource.class,
            TokenExchangeResource.class,
            RepoEventsResource.class,
            PingResource.class,
            BatchResource.class,
            ValidationResource.class,
            StateResource.class,
            ChangeUrlResource.class,
            FullSyncResource.class
    );

    public WebConfig(ObjectMapper objectMapper) {
        registerClasses(JAX_RS_CLASSES_TO_REGISTER);

        // Custom JacksonJaxbJsonProvider which uses spring's ObjectMapper for (de)serialization.
        JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
        // Jersey's JSON provider uses Spring's ObjectMapper, so REST (de)serialization shares the
        // application's Jackson modules and settings.
        provider.setMapper(objectMapper);
        register(provider);
    }
}
