/*
 * Stand-in for the maker's Access client library: the Access version a config store keeps. A type
 * only, since the stand-in reports no version.
 */
package org.jalrenor.access.version;

public interface AccessVersion {
}
