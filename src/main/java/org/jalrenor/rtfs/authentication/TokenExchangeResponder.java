/*
 * Contract for turning a presented master token into a new scoped JWT on this side.
 */
package org.jalrenor.rtfs.authentication;

import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.rtfs.authentication.error.TokenExchangeException;

public interface TokenExchangeResponder {
    JwtAccessToken exchangeMasterToken(String token, String target, String subject) throws TokenExchangeException;
}
