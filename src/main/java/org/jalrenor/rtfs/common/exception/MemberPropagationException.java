/*
 * Federation exception for failed propagation to a member, holding a status code next to the
 * internal and public messages, with the cause optional.
 */
package org.jalrenor.rtfs.common.exception;

import lombok.Getter;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

@Getter
public class MemberPropagationException extends ArtifactoryFederationException {

    /**
     * Fixed at construction and read through the Lombok getter getStatusCode.
     */
    private final int statusCode;

    public MemberPropagationException(String internalMessage, String publicMessage, Throwable cause, int statusCode) {
        super(internalMessage, publicMessage, cause);
        this.statusCode = statusCode;
    }

    public MemberPropagationException(String internalMessage, String publicMessage, int statusCode) {
        super(internalMessage, publicMessage);
        this.statusCode = statusCode;
    }
}
