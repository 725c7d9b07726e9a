package org.jalrenor.rtfs.authentication.security;

import java.security.Principal;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Represents a user who was authenticated with an access token.
 * Holds the effective user and the token claims.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
public class TokenPrincipal implements Principal {

    /**
     * Equality and hash code depend only on this token.
     */
    private final JwtAccessToken accessToken;

    @Override
    public String getName() {
        String subject = accessToken.getSubject();
        // Returns the username taken from the subject when extraction succeeds, otherwise the raw
        // subject. getSubject always returns the raw value.
        return SubjectFQN.tryExtractUsername(subject).orElse(subject);
    }

    public List<String> getScopes() {
        return accessToken.getScope();
    }

    public String getId() {
        return accessToken.getTokenId();
    }

    public String getSubject() {
        return accessToken.getSubject();
    }

}
