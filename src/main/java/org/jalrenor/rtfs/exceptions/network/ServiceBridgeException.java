/*
 * Common parent of the bridge exceptions, so catching MigrationException also catches every bridge
 * failure.
 */
package org.jalrenor.rtfs.exceptions.network;

import org.jalrenor.rtfs.exceptions.migration.MigrationException;

public class ServiceBridgeException extends MigrationException {

    public ServiceBridgeException(String message, Throwable cause) {
        super(message, cause);
    }
}
