/*
 * Stand-in for the maker's multi-tenancy library: a tenant that the registry cannot resolve.
 */
package com.jalrenor.commons.multitenantinfra.exception;

public class TenantRegistryException extends Exception {

    public TenantRegistryException(String message) {
        super(message);
    }
}
