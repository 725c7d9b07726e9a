package org.jalrenor.rtfs.common;

import lombok.Getter;

/**
 * Exception carrying the HTTP response status and trace id
 * Exposes the HTTP response code to the caller for decisions about the response
 */
@Getter
public class ArtifactoryFederationResponseException extends ArtifactoryFederationException {

    private final int status;
    private final String traceId;

    /**
     * This constructor takes traceId before status, but the one with a cause takes status before
     * traceId, so check the argument order at call sites.
     */
    public ArtifactoryFederationResponseException(String internalMessage, String publicMessage, String traceId, int status) {
        super(internalMessage, publicMessage);
        this.status = status;
        this.traceId = traceId;
    }

    /**
     * Here status comes before traceId, the reverse of the constructor above.
     */
    public ArtifactoryFederationResponseException(String internalMessage,
                                                  String publicMessage ,
                                                  Throwable cause ,
                                                  int status ,
                                                  String traceId) {
        super(internalMessage, publicMessage, cause);
        this.status = status;
        this.traceId = traceId;
    }
}
