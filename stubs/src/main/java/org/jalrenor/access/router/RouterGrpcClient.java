/*
 * Stand-in for the maker's Access client library: the router's client. A type only, since the
 * stand-in has no router.
 */
package org.jalrenor.access.router;

public interface RouterGrpcClient {
}
