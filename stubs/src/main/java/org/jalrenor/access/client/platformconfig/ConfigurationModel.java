package org.jalrenor.access.client.platformconfig;

/**
 * Stand-in for the Access client's ConfigurationModel: marks a type that can be stored as platform
 * configuration.
 */
public interface ConfigurationModel {
}
