/*
 * Signals a failed master token exchange; both constructors pair the caller's internal message
 * with one fixed message.
 */
package org.jalrenor.rtfs.authentication.error;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

/**
 * An exception thrown in case we failed to exchange master token.
 */
public class TokenExchangeException extends ArtifactoryFederationException {

    public static final String FAILED_EXCHANGING_MASTER_TOKEN = "Failed exchanging master token";

    public TokenExchangeException(String internalMessage) {
        super(internalMessage, FAILED_EXCHANGING_MASTER_TOKEN);
    }

    /**
     * Also keeps the underlying failure as the cause.
     */
    public TokenExchangeException(String internalMessage, Throwable cause) {
        super(internalMessage, FAILED_EXCHANGING_MASTER_TOKEN, cause);
    }
}
