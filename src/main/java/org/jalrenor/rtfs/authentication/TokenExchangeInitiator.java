/*
 * Contract for requesting, from a remote host, a token with the given scopes in exchange for a
 * master token.
 */
package org.jalrenor.rtfs.authentication;

import org.jalrenor.app.service.trust.dto.ExchangeTokenResponse;
import org.jalrenor.rtfs.authentication.error.TokenExchangeException;

@FunctionalInterface
public interface TokenExchangeInitiator {
    ExchangeTokenResponse sendExchangeTokenRequest(String masterToken, String remote, String... scopes) throws TokenExchangeException;
}
