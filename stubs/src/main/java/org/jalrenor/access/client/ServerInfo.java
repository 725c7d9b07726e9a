/*
 * Stand-in for the maker's Access client library: the name and version a client reports as.
 */
package org.jalrenor.access.client;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ServerInfo {
    String server;
    String serverVersion;
    String serverRevision;
}
