/*
 * Stand-in for the maker's Access client library: where a joined client keeps its identity.
 */
package org.jalrenor.access.client.confstore;

import org.jalrenor.access.common.ServiceId;

public interface AccessClientConfigStore {

    ServiceId getServiceId();

    String getServiceNodeId();
}
