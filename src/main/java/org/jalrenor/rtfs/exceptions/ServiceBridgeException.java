/*
 * Common checked parent for bridge call failures, passing the message and cause up to
 * MigrationException.
 */
package org.jalrenor.rtfs.exceptions;

public class ServiceBridgeException extends MigrationException {
    public ServiceBridgeException(String errorMessage, Throwable e) { super(errorMessage, e); }
}
