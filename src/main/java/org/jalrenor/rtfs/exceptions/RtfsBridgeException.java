/*
 * Signals an RTFS bridge failure; unlike its siblings, the constructor takes the cause first and
 * the message second.
 */
package org.jalrenor.rtfs.exceptions;

public class RtfsBridgeException extends ServiceBridgeException  {
    public RtfsBridgeException(Throwable e, String errorMessage) { super(errorMessage, e); }
}
