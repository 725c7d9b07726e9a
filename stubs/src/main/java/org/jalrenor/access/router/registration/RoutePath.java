/*
 * Stand-in for the maker's Access client library: a path pattern the router sends to a service.
 */
package org.jalrenor.access.router.registration;

public record RoutePath(String path) {
}
