/*
 * Stand-in for the maker's Access client library: a port and path on the service, such as its health check.
 */
package org.jalrenor.access.router.registration;

public record Endpoint(int port, String path) {
}
