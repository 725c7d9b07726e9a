/*
 * Stand-in for the maker's Access client library: the protocol a registered endpoint speaks.
 */
package org.jalrenor.access.router.registration;

public enum EndpointProtocol {
    HTTP1
}
