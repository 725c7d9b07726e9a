/*
 * Answers token exchange requests on this side. It strips a bearer prefix, verifies the presented
 * token, reads its scopes and has the access bridge issue a new token with those same scopes,
 * which is returned as a parsed JWT. On an audience mismatch, verification is retried against this
 * service's id. Parse and access failures become TokenExchangeException.
 */
package org.jalrenor.rtfs.authentication;

import java.util.List;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.client.token.TokenVerifyResponse;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.access.AccessBridgeImpl;
import org.jalrenor.rtfs.authentication.access.AccessClientException;
import org.jalrenor.rtfs.authentication.error.TokenExchangeException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TokenExchangeService implements TokenExchangeResponder {
    Supplier<AccessBridge> accessBridgeSupplier;

    @Autowired
    public void setAccessBridgeSupplier(Supplier<AccessBridge> accessBridgeSupplier) {
        this.accessBridgeSupplier = accessBridgeSupplier;
    }

    @Override
    public JwtAccessToken exchangeMasterToken(String token, String target, String subject) throws TokenExchangeException {
        log.debug("Exchanging scoped token for: {}...", subject);
        try {
            // Removes every case-sensitive occurrence of 'Bearer ', so a raw token passes through
            // unchanged.
            String rawToken = token.replace("Bearer ", "");
            // Verification runs before parsing, so the scopes of an unverified token are never
            // used to issue a new one.
            verifyToken(rawToken);
            JwtAccessToken jwt = JwtAccessTokenImpl.parseTokenValue(rawToken);
            List<String> scopes = jwt.getScope();
            // Scopes ['a', 'b'] are requested as 'a b'; subject is used only for logging.
            TokenResponse authenticationToken = accessBridgeSupplier.get().getAuthenticationToken(String.join(" ", scopes));
            String tokenValue = authenticationToken.getTokenValue();
            return JwtAccessTokenImpl.parseTokenValue(tokenValue);
        } catch (IllegalArgumentException e) {
            log.error("Failed parsing token");
            throw new TokenExchangeException(e.getMessage());
        } catch (AccessClientException e) {
            log.error("Error occurred in Access while creating scoped token for: {}", subject, e);
            throw new TokenExchangeException(e.getMessage());
        }
    }

    private void verifyToken(String rawToken) throws TokenExchangeException {
        AccessBridge accessBridge = accessBridgeSupplier.get();
        TokenVerifyResult result = accessBridge.verifyToken(rawToken);
        if (result.isSuccessful()) {
            return;
        }
        // Only an audience mismatch earns the second check against the service id, which needs the
        // bridge to be an AccessBridgeImpl. A null reason goes straight to failure.
        if (result.getReason() != null && result.getReason().contains("audience")) {
            TokenVerifyResponse response = ((AccessBridgeImpl) accessBridge).verifyTokenWithAccessServiceId(rawToken);
            if (response.isSuccessful()) {
                return;
            }
            throw new TokenExchangeException("Invalid token: " + response.getReason());
        }
        throw new TokenExchangeException("Invalid token: " + result.getReasonFullMessage());
    }
}
