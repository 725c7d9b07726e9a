/*
 * Stand-in for the maker's support library: whether a bundle holds thread dumps, how many, and
 * the milliseconds between them.
 */
package org.jalrenor.support.common.config;

public record ThreadDumpConfiguration(boolean enabled, int count, long interval) {
}
