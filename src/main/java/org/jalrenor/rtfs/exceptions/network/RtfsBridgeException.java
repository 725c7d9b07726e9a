/*
 * Bridge failure whose constructor takes the cause first, unlike its sibling exceptions.
 */
package org.jalrenor.rtfs.exceptions.network;

public class RtfsBridgeException extends ServiceBridgeException {

    public RtfsBridgeException(Throwable cause, String errorMessage) {
        super(errorMessage, cause);
    }
}
