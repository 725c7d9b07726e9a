/*
 * Applies the service's configured context path and HTTP port to Spring Boot's embedded Tomcat
 * factory before the server is created, then logs the service name with that port.
 */
package org.jalrenor.rtfs.server;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class TomcatCustomizer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    private final BaseConfiguration serviceConfiguration;

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        factory.setContextPath(serviceConfiguration.getContextPath());
        // The port is read once so the value set on the factory and the value logged cannot
        // differ.
        int httpPort = serviceConfiguration.getHttpPort();
        factory.setPort(httpPort);
        log.info("Starting {} on port {}", serviceConfiguration.getServiceName(), httpPort);
    }
}
