/*
 * Stand-in for the maker's Access client library: joins a service to Access with the join key.
 */
package org.jalrenor.access.client.registry;

import com.fasterxml.jackson.databind.JsonNode;

public interface RegistryClient {

    JsonNode join(String joinKey);
}
