/*
 * Tests TokenAuthenticationService inside a Spring context from AuthenticationTestBeans, where the
 * AccessBridge supplier is replaced by a mock. Each test points that mock at its own AccessBridge
 * mock. As exercised here, authenticate strips the Bearer prefix from an Authorization header and
 * passes the raw token to the bridge for verification. When that fails with an audience reason, it
 * checks the token again through verifyTokenWithAccessServiceId, and failures surface as
 * UnauthorizedException. extractAndVerify is tested separately against a table of header values
 * and expected outcomes.
 */
package org.jalrenor.rtfs.authentication;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.params.provider.Arguments.arguments;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jalrenor.access.client.token.TokenVerifyResponse;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.access.AccessBridgeImpl;
import org.jalrenor.rtfs.authentication.error.UnauthorizedException;
import org.jalrenor.rtfs.authentication.security.TokenPrincipal;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.network.HttpClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

@ContextConfiguration(classes = AuthenticationTestBeans.class)
@ExtendWith({MockitoExtension.class, SpringExtension.class})
@ActiveProfiles("test")
class TokenAuthenticationServiceTest {

    public static final String INVALID_TOKEN = "invalid-token";
    public static final String VALID_TOKEN = "valid-token";
    // Replaces the configuration's supplier bean. The service is built there from that supplier,
    // so it receives this mock, and each test's stub decides which bridge the service talks to.
    @MockBean
    private Supplier<AccessBridge> accessBridgeSupplier;
    @MockBean
    HttpClient httpClient;
    @MockBean
    BaseConfiguration baseConfiguration;
    // @SpyBean wraps the context's service so verify can check which of its own methods
    // authenticate calls. @Autowired injects that same spy.
    @SpyBean
    @Autowired
    private TokenAuthenticationService tokenAuthenticationService;

    @Test
    void testAuthenticate_SuccessfulAuthentication() {


        String rawToken = VALID_TOKEN;
        // A successful verification result carrying a mocked access token; authenticate must turn
        // it into a non-null principal.
        TokenVerifyResult verifyResult = mock(TokenVerifyResult.class);
        when(verifyResult.isSuccessful()).thenReturn(true);

        // Mock token verification result
        JwtAccessToken accessToken = mock(JwtAccessToken.class);
        when(verifyResult.getAccessToken()).thenReturn(accessToken);


        AccessBridge accessBridge = mock(AccessBridge.class);
        // Stubbed per test, so every get() inside the service during this test returns this
        // bridge.
        when(accessBridgeSupplier.get()).thenReturn(accessBridge);
        when(accessBridge.verifyToken(rawToken)).thenReturn(verifyResult);


        when(accessBridge.verifyToken(rawToken)).thenReturn(verifyResult);

        // When
        TokenPrincipal tokenPrincipal = tokenAuthenticationService.authenticate("Bearer " + rawToken);

        // Then
        assertNotNull(tokenPrincipal);
        // The bridge must receive the token without the Bearer prefix and its space, for example
        // valid-token from "Bearer valid-token".
        verify(accessBridge).verifyToken(rawToken);
    }

    @Test
    void testAuthenticate_InvalidToken() {
        String rawToken = INVALID_TOKEN;


        // A failed result with a short reason and a full message but no access token.
        TokenVerifyResult verifyResult = mock(TokenVerifyResult.class);
        when(verifyResult.isSuccessful()).thenReturn(false);
        when(verifyResult.getReason()).thenReturn("reason");
        when(verifyResult.getReasonFullMessage()).thenReturn("Full reason message");
        when(verifyResult.getAccessToken()).thenReturn(null);

        AccessBridge accessBridge = mock(AccessBridge.class);
        when(accessBridgeSupplier.get()).thenReturn(accessBridge);
        when(accessBridge.verifyToken(rawToken)).thenReturn(verifyResult);

        // When / Then
        assertThrows(UnauthorizedException.class, () -> {
            // A failed verification without an audience reason must end in UnauthorizedException.
            tokenAuthenticationService.authenticate("Bearer " + rawToken);
        });

        verify(accessBridge).verifyToken(rawToken);
    }

    @Test
    void testAuthenticate_InvalidTokenWithAudience() {
        String rawToken = INVALID_TOKEN;

        TokenVerifyResult verifyResult = mock(TokenVerifyResult.class);
        when(verifyResult.isSuccessful()).thenReturn(false);
        // This reason text is the case in which the service goes on to verify the token again by
        // access service id.
        when(verifyResult.getReason()).thenReturn("Invalid audience");
        when(verifyResult.getAccessToken()).thenReturn(null);

        AccessBridgeImpl accessBridge =mock(AccessBridgeImpl.class);
        when(accessBridgeSupplier.get()).thenReturn(accessBridge);
        when(accessBridge.verifyToken(rawToken)).thenReturn(verifyResult);

        TokenVerifyResponse verifyResponse = mock(TokenVerifyResponse.class);
        when(verifyResponse.isSuccessful()).thenReturn(false);
        when(verifyResponse.getReason()).thenReturn("test reason");
        // The second check also fails, so authenticate must still throw UnauthorizedException.
        when(accessBridge.verifyTokenWithAccessServiceId(rawToken)).thenReturn(verifyResponse);

        // When / Then
        assertThrows(UnauthorizedException.class, () -> {
            tokenAuthenticationService.authenticate("Bearer " + rawToken);
        });

        verify(accessBridge).verifyToken(rawToken);
        // Checked on the spy: authenticate must itself call verifyTokenWithAccessServiceId with
        // the same raw token, without the prefix.
        verify(tokenAuthenticationService).verifyTokenWithAccessServiceId(eq(rawToken));
    }

    @Test
    void testVerifyTokenWithAccessServiceId_SuccessfulVerification() {
        TokenVerifyResponse verifyResponse = mock(TokenVerifyResponse.class);
        when(verifyResponse.isSuccessful()).thenReturn(true);
        when(verifyResponse.getReason()).thenReturn("success");

        AccessBridgeImpl accessBridge = mock(AccessBridgeImpl.class);
        when(accessBridgeSupplier.get()).thenReturn(accessBridge);
        // A successful response means the method returns without throwing; nothing it returns is
        // checked.
        when(accessBridge.verifyTokenWithAccessServiceId(VALID_TOKEN)).thenReturn(verifyResponse);

        // When
        assertDoesNotThrow(() -> tokenAuthenticationService.verifyTokenWithAccessServiceId(VALID_TOKEN));

        // Then
        verify(accessBridge).verifyTokenWithAccessServiceId(VALID_TOKEN);
    }

    @Test
    void testVerifyTokenWithAccessServiceId_FailedVerification() {

        AccessBridgeImpl accessBridge = mock(AccessBridgeImpl.class);
        when(accessBridgeSupplier.get()).thenReturn(accessBridge);

        TokenVerifyResponse verifyResponse = mock(TokenVerifyResponse.class);
        when(verifyResponse.isSuccessful()).thenReturn(false);
        when(verifyResponse.getReason()).thenReturn("test reason");
        // An unsuccessful response must make verifyTokenWithAccessServiceId throw
        // UnauthorizedException.
        when(accessBridge.verifyTokenWithAccessServiceId(INVALID_TOKEN)).thenReturn(verifyResponse);

        // When / then
        assertThrows(UnauthorizedException.class, () -> {
            tokenAuthenticationService.verifyTokenWithAccessServiceId(INVALID_TOKEN);
        });

        verify(accessBridge).verifyTokenWithAccessServiceId(INVALID_TOKEN);
    }


    // The token body used in the header table; extractAndVerify must return exactly this value for
    // every accepted header.
    private final static String TOKEN_VALUE = "xx";

    // Only referenced by name from @MethodSource, so no direct call exists in the code.
    @SuppressWarnings("unused")
    private static Stream<Arguments> tokenArguments() {
        // Each pair is an Authorization header and whether it is accepted. The scheme word is
        // matched regardless of case but must be followed by a space, and only Bearer is accepted;
        // null and empty headers are rejected. For example, "beARer xx" yields xx, while
        // "Bearerxx" and "Basic xx" throw.
        return Stream.of(
                arguments(null, false), // no token
                arguments("", false), // no token
                arguments("Bearer " + TOKEN_VALUE, true), // valid bearer token
                arguments("bearer " + TOKEN_VALUE, true), // valid bearer token
                arguments("beARer " + TOKEN_VALUE, true), // valid bearer token
                arguments("Bearer" + TOKEN_VALUE, false), // valid bearer token but without whitespace => error
                arguments("bearer" + TOKEN_VALUE, false), // valid bearer token but without whitespace => error
                arguments("Basic " + TOKEN_VALUE, false), // invalid auth header type
                arguments("basic " + TOKEN_VALUE, false), // invalid auth header type
                arguments("Foo " + TOKEN_VALUE, false) // invalid auth header type
        );
    }

    @ParameterizedTest
    @MethodSource("tokenArguments")
    void testExtractAndVerify(String token, boolean positive) {
        // Accepted headers must yield the bare token, and rejected ones must throw
        // UnauthorizedException rather than return any value.
        if (positive) {
            assertThat(tokenAuthenticationService.extractAndVerify(token), equalTo(TOKEN_VALUE));
        } else {
            assertThrows(UnauthorizedException.class, () -> tokenAuthenticationService.extractAndVerify(token));
        }
    }
}
