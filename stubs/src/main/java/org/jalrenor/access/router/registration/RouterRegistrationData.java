/*
 * Stand-in for the maker's Access client library: what a service registers with the router.
 */
package org.jalrenor.access.router.registration;

import java.util.List;

import org.jalrenor.access.common.ServiceId;

public record RouterRegistrationData(ServiceId serviceId, String nodeId, List<LocalEndpoint> endpoints,
                                     Endpoint healthCheck) {
}
