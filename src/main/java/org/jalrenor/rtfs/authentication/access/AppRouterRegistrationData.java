/*
 * Builds the router registration for this service node. It holds one HTTP/1 endpoint on a fixed
 * port serving two route paths, plus a readiness health check on the same port under the context
 * path.
 */
package org.jalrenor.rtfs.authentication.access;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.router.registration.Endpoint;
import org.jalrenor.access.router.registration.EndpointProtocol;
import org.jalrenor.access.router.registration.LocalEndpoint;
import org.jalrenor.access.router.registration.RoutePath;
import org.jalrenor.access.router.registration.RouterRegistrationData;

@Data
public class AppRouterRegistrationData {

    private static final String HEALTH_CHECK = "/readiness";

    private final ServiceId serviceId;
    private final String nodeId;
    private final int port;
    private final String contextPath;


    AppRouterRegistrationData(ServiceId serviceId, String nodeId, String contextPath) {
        this.serviceId = serviceId;
        this.nodeId = nodeId;
        // The port is not a constructor argument; every registration uses 8085.
        this.port = 8085;
        this.contextPath = contextPath;
    }

    public RouterRegistrationData build() {
        LocalEndpoint endpoint = new LocalEndpoint(port, EndpointProtocol.HTTP1, getRoutePaths());

        Endpoint healthCheckEndpoint = new Endpoint(port, getHealthEndpoint());
        return new RouterRegistrationData(serviceId, nodeId, Lists.newArrayList(endpoint), healthCheckEndpoint);
    }

    @VisibleForTesting
    String getHealthEndpoint() {
        // A context path of /rtfs gives /rtfs/readiness, while a blank or null one gives
        // /readiness.
        return StringUtils.isNotBlank(contextPath) ? contextPath + HEALTH_CHECK : HEALTH_CHECK;
    }

    private List<RoutePath> getRoutePaths() {
        // Registers the base path itself and, through the (.*) pattern, any path beneath it.
        return Lists.newArrayList(
                new RoutePath("/artifactory/service/rtfs"),
                new RoutePath("/artifactory/service/rtfs/(.*)")
        );
    }
}
