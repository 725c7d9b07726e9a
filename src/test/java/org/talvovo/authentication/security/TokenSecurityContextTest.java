/*
 * Checks the fixed answers a TokenSecurityContext gives around a mocked TokenPrincipal. It must
 * hand back the same principal, grant no role, report an insecure channel and name the scheme
 * "BEARER". The principal mock is never stubbed, so any call the context makes on it returns
 * Mockito defaults.
 */
package org.talvovo.authentication.security;

import java.security.Principal;

import org.jalrenor.rtfs.authentication.security.TokenPrincipal;
import org.jalrenor.rtfs.authentication.security.TokenSecurityContext;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

class TokenSecurityContextTest {

    @Mock
    private TokenPrincipal mockPrincipal;

    private TokenSecurityContext tokenSecurityContext;

    @BeforeEach
    void setUp() {
        MockitoAnnotations.openMocks(this);
        // A fresh context and mock are built before every test, so no test depends on another's
        // calls.
        tokenSecurityContext = new TokenSecurityContext(mockPrincipal);
    }

    @Test
    void getUserPrincipal() {
        // Act
        Principal actualPrincipal = tokenSecurityContext.getUserPrincipal();

        // Assert
        Assertions.assertEquals(mockPrincipal, actualPrincipal);
    }

    @Test
    void isUserInRole() {
        // Arrange
        String role = "admin";
        // "admin" is expected to be denied, with nothing stubbed on the principal.
        boolean expectedIsUserInRole = false;

        // Act
        boolean actualIsUserInRole = tokenSecurityContext.isUserInRole(role);

        // Assert
        Assertions.assertEquals(expectedIsUserInRole, actualIsUserInRole);
    }

    /**
     * The context is expected to report a non-secure request.
     */
    @Test
    void isSecure() {
        // Arrange
        boolean expectedIsSecure = false;

        // Act
        boolean actualIsSecure = tokenSecurityContext.isSecure();

        // Assert
        Assertions.assertEquals(expectedIsSecure, actualIsSecure);
    }

    /**
     * The scheme string is compared case-sensitively, so the upper-case "BEARER" must match
     * exactly.
     */
    @Test
    void getAuthenticationScheme() {
        // Arrange
        String expectedAuthenticationScheme = "BEARER";

        // Act
        String actualAuthenticationScheme = tokenSecurityContext.getAuthenticationScheme();

        // Assert
        Assertions.assertEquals(expectedAuthenticationScheme, actualAuthenticationScheme);
    }
}
