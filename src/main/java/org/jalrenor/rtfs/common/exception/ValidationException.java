/*
 * Response exception for validation failures; both constructors forward the status and the fixed
 * string "traceId" to the base class.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationResponseException;

public class ValidationException extends ArtifactoryFederationResponseException {

    public ValidationException(String internalMessage, String publicMessage, int status) {
        super(internalMessage, publicMessage, "traceId", status);
    }

    public ValidationException(String internalMessage, String publicMessage, int status, Throwable cause) {
        // The base constructor with a cause takes the status before "traceId", the reverse of the
        // other call.
        super(internalMessage, publicMessage, cause, status, "traceId");
    }
}
