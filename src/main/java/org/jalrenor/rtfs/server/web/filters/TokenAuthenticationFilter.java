/*
 * Authenticates each request under the Jersey application from its Authorization header and
 * installs the resulting principal as the request's security context. Being pre-matching, it runs
 * before Jersey chooses a resource method; lower priority values run first.
 */
package org.jalrenor.rtfs.server.web.filters;

import static jakarta.ws.rs.core.HttpHeaders.AUTHORIZATION;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.authentication.TokenAuthenticationService;
import org.jalrenor.rtfs.authentication.security.TokenPrincipal;
import org.jalrenor.rtfs.authentication.security.TokenSecurityContext;
import org.jalrenor.rtfs.server.web.FilterPriority;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Priority(FilterPriority.AUTHENTICATION_PRIORITY)
@PreMatching
public class TokenAuthenticationFilter implements ContainerRequestFilter {
    private final TokenAuthenticationService tokenAuthenticationService;

    @Autowired
    public TokenAuthenticationFilter(TokenAuthenticationService tokenAuthenticationService) {
        this.tokenAuthenticationService = tokenAuthenticationService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // Only header names are logged so the bearer token stays out of the log
        log.trace("Intercept rest call with headers {}", requestContext.getHeaders().keySet());
        // getFirst yields null when the header is absent, and that null goes to authenticate
        // unchanged.
        String bearerToken = requestContext.getHeaders().getFirst(AUTHORIZATION);
        // An exception thrown here stops the request before matching, leaving the registered
        // exception mappers to build the response.
        TokenPrincipal tokenPrincipal = tokenAuthenticationService.authenticate(bearerToken);
        // Later filters and resources see this principal through the standard SecurityContext.
        requestContext.setSecurityContext(new TokenSecurityContext(tokenPrincipal));
    }
}
