/*
 * Checks that TokenPrincipal reports values taken from the JWT access token it wraps. The name and
 * subject come from getSubject, the scopes from getScope and the id from getTokenId. Each test
 * stubs one getter on a mock token and compares the principal's result with the stubbed value.
 */
package org.talvovo.authentication.security;

import java.util.Arrays;
import java.util.List;

import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.rtfs.authentication.security.TokenPrincipal;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

class TokenPrincipalTest {

    @Mock
    private JwtAccessToken mockAccessToken;

    private TokenPrincipal tokenPrincipal;

    @BeforeEach
    void setUp() {
        // Mocks must be opened before the principal is built, or the constructor would receive a
        // null token.
        MockitoAnnotations.openMocks(this);
        tokenPrincipal = new TokenPrincipal(mockAccessToken);
    }

    @Test
    void getName_withoutExtractedUsername() {
        // The subject is in "CN=" form, and the assertion expects getName to return it whole
        // rather than just "user123".
        String subject = "CN=user123";
        Mockito.when(mockAccessToken.getSubject()).thenReturn(subject);
        Assertions.assertEquals(subject, tokenPrincipal.getName());
    }

    @Test
    void getScopes() {
        List<String> scopes = Arrays.asList("read", "write");
        Mockito.when(mockAccessToken.getScope()).thenReturn(scopes);
        // List equality compares elements in order, so the principal may return this list or an
        // equal copy.
        Assertions.assertEquals(scopes, tokenPrincipal.getScopes());
    }

    @Test
    void getId() {
        String tokenId = "tokenId123";
        Mockito.when(mockAccessToken.getTokenId()).thenReturn(tokenId);
        Assertions.assertEquals(tokenId, tokenPrincipal.getId());
    }

    @Test
    void getSubject() {
        String subject = "user123";
        Mockito.when(mockAccessToken.getSubject()).thenReturn(subject);
        Assertions.assertEquals(subject, tokenPrincipal.getSubject());
    }
}
