/*
 * Stand-in for the maker's Access client library: marks a value kept in platform config.
 */
package org.jalrenor.access.client.platformconfig;

public interface ConfigurationModel {
}
