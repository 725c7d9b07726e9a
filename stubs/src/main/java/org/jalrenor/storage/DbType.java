/*
 * Stand-in for the maker's storage library: the database types the service supports.
 */
package org.jalrenor.storage;

public enum DbType {
    POSTGRESQL
}
