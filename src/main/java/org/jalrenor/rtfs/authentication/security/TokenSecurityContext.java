package org.jalrenor.rtfs.authentication.security;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

import lombok.RequiredArgsConstructor;

/**
 * The security context of a request authenticated with a bearer access token. Tokens carry no
 * roles, so no role check passes.
 */
@RequiredArgsConstructor
public class TokenSecurityContext implements SecurityContext {

    private final TokenPrincipal principal;

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    @Override
    public boolean isUserInRole(String role) {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public String getAuthenticationScheme() {
        return "BEARER";
    }
}
