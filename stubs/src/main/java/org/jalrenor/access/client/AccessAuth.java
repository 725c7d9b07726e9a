/*
 * Stand-in for the maker's Access client library: the credentials a client calls Access with. The
 * in-process stand-in checks none, so this is a type only.
 */
package org.jalrenor.access.client;

public interface AccessAuth {
}
