/*
 * Stand-in for the maker's Access client library and the Access server's token service: issues
 * JWTs signed with HMAC-SHA256 under the join key, and verifies their signature, expiry and
 * audience itself. Claims: iss, sub, aud, scp (scopes joined by spaces), iat, exp, jti, ext.
 */
package org.jalrenor.access.client.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.jalrenor.access.client.AccessClientHttpException;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessTokenImpl;

public class TokenClient {

    private final ServiceId serviceId;
    private final Supplier<String> joinKey;

    /**
     * @param serviceId the client's own service id: the issuer and the expected audience
     * @param joinKey   the key tokens are signed with; null until the client has joined
     */
    public TokenClient(ServiceId serviceId, Supplier<String> joinKey) {
        this.serviceId = serviceId;
        this.joinKey = joinKey;
    }

    public TokenResponse create(TokenRequest request) {
        Instant now = Instant.now();
        String issuer = request.getIssuer() != null ? request.getIssuer() : serviceId.getFormattedName();
        JWTCreator.Builder token = JWT.create()
                .withIssuer(issuer)
                .withSubject(request.getUsername() == null ? issuer
                        : serviceId.getFormattedName() + "/users/" + request.getUsername())
                .withAudience(request.getAudience())
                .withClaim("scp", String.join(" ", request.getScopes()))
                .withIssuedAt(now)
                .withExpiresAt(now.plusSeconds(request.getExpiresIn()))
                .withJWTId(UUID.randomUUID().toString());
        if (request.getExtension() != null) {
            token.withClaim("ext", request.getExtension());
        }
        return new TokenResponse(token.sign(algorithm()));
    }

    /** Checks signature, expiry and that the audience names this service. */
    public TokenVerifyResult verify(String tokenValue) {
        return verify(tokenValue, serviceId);
    }

    /** Checks signature and expiry, and the audience only when one is given. */
    public TokenVerifyResponse verifyOnServer(String tokenValue, ServiceId audience) {
        TokenVerifyResult result = verify(tokenValue, audience);
        return new TokenVerifyResponse(result.isSuccessful(), result.getReasonFullMessage());
    }

    private TokenVerifyResult verify(String tokenValue, ServiceId audience) {
        DecodedJWT jwt;
        try {
            jwt = JWT.require(algorithm()).build().verify(tokenValue);
        } catch (TokenExpiredException e) {
            return new TokenVerifyResult(false, "Token expired", "Token expired: " + e.getMessage(), null);
        } catch (JWTVerificationException e) {
            return new TokenVerifyResult(false, "Invalid token", "Invalid token: " + e.getMessage(), null);
        }
        var accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);
        List<String> audiences = jwt.getAudience() == null ? List.of() : jwt.getAudience();
        if (audience != null && audiences.stream().noneMatch(aud -> names(aud, audience))) {
            return new TokenVerifyResult(false, "Token audience mismatch",
                    "Token audience mismatch: " + audiences + " does not include " + audience, accessToken);
        }
        return new TokenVerifyResult(true, null, null, accessToken);
    }

    /** An audience names a service by its id, or by its type as "<type>@*". */
    private static boolean names(String aud, ServiceId service) {
        String name = service.getFormattedName();
        return aud.equals(name) || aud.endsWith("@*") && name.startsWith(aud.substring(0, aud.length() - 1));
    }

    private Algorithm algorithm() {
        String key = joinKey.get();
        if (key == null) {
            throw new AccessClientHttpException("Not joined to Access: no join key");
        }
        return Algorithm.HMAC256(key);
    }
}
