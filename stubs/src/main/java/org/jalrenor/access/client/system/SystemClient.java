/*
 * Stand-in for the maker's Access client library: the client's start-up settings.
 */
package org.jalrenor.access.client.system;

public interface SystemClient {

    int getStartupPingRetries();
}
