/*
 * Authenticates an incoming Authorization header value. It requires a bearer prefix, strips it,
 * verifies the token through the access bridge and turns the verified JWT into a TokenPrincipal.
 * When the first verification fails only because of an audience mismatch, the token is verified
 * again against this service's own id through the concrete AccessBridgeImpl. Any other failure
 * raises UnauthorizedException.
 */
package org.jalrenor.rtfs.authentication;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.token.TokenVerifyResponse;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.access.AccessBridgeImpl;
import org.jalrenor.rtfs.authentication.error.UnauthorizedException;
import org.jalrenor.rtfs.authentication.security.TokenPrincipal;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TokenAuthenticationService {
    /**
     * Its length, 7, is used to cut the prefix after a case-insensitive match.
     */
    static final String BEARER = "Bearer ";

    private final Supplier<AccessBridge> accessBridgeSupplier;

    @Nonnull
    public TokenPrincipal authenticate(@NotNull String bearerToken) {
        String token = extractAndVerify(bearerToken);
        log.trace("Trying to authenticate bearer token...");
        TokenVerifyResult result = accessBridgeSupplier.get().verifyToken(token);
        JwtAccessToken jwtAccessToken = result.getAccessToken();
        if (!result.isSuccessful()) {
            // on audience mismatch, verify token against our service id
            if (result.getReason().contains("audience")) {
                // After a successful retry for an audience mismatch, the principal is still built
                // from the JWT of the first result.
                verifyTokenWithAccessServiceId(token);
            } else {
                throw new UnauthorizedException("Invalid token: " + result.getReasonFullMessage());
            }
        }
        // A verification that passed but returned no JWT is treated as an access client fault, not
        // as an authentication failure.
        TokenPrincipal tokenPrincipal = Optional.ofNullable(jwtAccessToken)
                .map(TokenPrincipal::new)
                .orElseThrow(() -> new IllegalStateException("Null access token provided by the Access client."));
        log.trace("Token authenticated successfully. id={}, subject={}", tokenPrincipal.getId(), tokenPrincipal.getSubject());
        return tokenPrincipal;
    }
    @VisibleForTesting
    void verifyTokenWithAccessServiceId(String rawToken) throws UnauthorizedException {
        // The supplier must return an AccessBridgeImpl here, since the service-id check exists
        // only on that type.
        AccessBridgeImpl accessBridge = (AccessBridgeImpl) accessBridgeSupplier.get();
        TokenVerifyResponse response = accessBridge.verifyTokenWithAccessServiceId(rawToken);
        log.debug("Token verified on server with response: isSuccessful: {}, reason: {}", response.isSuccessful(), response.getReason());
        if (!response.isSuccessful()) {
            throw new UnauthorizedException("Invalid token: " + response.getReason());
        }
    }

    @VisibleForTesting
    String extractAndVerify(String authHeaderValue) throws UnauthorizedException {
        // 'Bearer abc' and 'bearer abc' both give 'abc'. Null, or a header without the prefix such
        // as 'Basic x', gives UnauthorizedException.
        return Optional.ofNullable(authHeaderValue)
                .filter(header -> authHeaderValue.toLowerCase().startsWith("bearer "))
                .map(header -> header.substring(BEARER.length()))
                .orElseThrow(() -> new UnauthorizedException("Bearer authentication required"));
    }
}
