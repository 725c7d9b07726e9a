/*
 * Stand-in for the maker's Access client library: a JWT decoded with java-jwt, without checking
 * its signature.
 */
package org.jalrenor.access.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

public class JwtAccessTokenImpl implements JwtAccessToken {

    private final DecodedJWT jwt;

    private JwtAccessTokenImpl(DecodedJWT jwt) {
        this.jwt = jwt;
    }

    /**
     * @throws IllegalArgumentException when the value is not a JWT
     */
    public static JwtAccessToken parseTokenValue(String tokenValue) {
        if (tokenValue == null) {
            throw new IllegalArgumentException("No token value");
        }
        try {
            return new JwtAccessTokenImpl(JWT.decode(tokenValue));
        } catch (JWTDecodeException e) {
            throw new IllegalArgumentException("Malformed token: " + e.getMessage(), e);
        }
    }

    @Override
    public String getSubject() {
        return jwt.getSubject();
    }

    @Override
    public List<String> getScope() {
        String scope = jwt.getClaim("scp").asString();
        return scope == null || scope.isBlank() ? List.of() : Arrays.asList(scope.trim().split(" +"));
    }

    @Override
    public String getTokenId() {
        return jwt.getId();
    }

    @Override
    public String getTokenValue() {
        return jwt.getToken();
    }

    @Override
    public boolean verify(Certificate certificate) {
        if (!(certificate.getPublicKey() instanceof RSAPublicKey publicKey)) {
            return false;
        }
        try {
            Algorithm.RSA256(publicKey, null).verify(jwt);
            return true;
        } catch (SignatureVerificationException e) {
            return false;
        }
    }
}
