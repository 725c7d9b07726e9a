/*
 * Stand-in for the maker's support library: whether a bundle holds the system information.
 */
package org.jalrenor.support.common.config;

public record SystemInfoConfiguration(boolean enabled) {
}
