/*
 * Stand-in for the maker's Access client library: a service port and the paths routed to it.
 */
package org.jalrenor.access.router.registration;

import java.util.List;

public record LocalEndpoint(int port, EndpointProtocol protocol, List<RoutePath> routes) {
}
