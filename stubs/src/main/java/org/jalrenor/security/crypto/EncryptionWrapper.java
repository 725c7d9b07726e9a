/*
 * Stand-in for the maker's security library: what encrypts secret platform config values. A type
 * only, since the stand-in keeps its values in memory.
 */
package org.jalrenor.security.crypto;

public interface EncryptionWrapper {
}
