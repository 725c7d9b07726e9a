/*
 * Tests the responder side of the exchange: exchangeMasterToken gets a token value, an operation
 * name and a caller id. It parses the token through the static JwtAccessTokenImpl.parseTokenValue
 * and asks the AccessBridge for an authentication token for the parsed scope. Each test replaces
 * the static parser with a MockedStatic inside try-with-resources, so the replacement ends with
 * the block. The cases are the success path, a parse failure that must stop before Access is
 * asked, and an Access failure; both failures are expected as TokenExchangeException.
 */
package org.jalrenor.rtfs.authentication;

import java.util.List;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.access.AccessClientException;
import org.jalrenor.rtfs.authentication.error.TokenExchangeException;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.network.HttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ContextConfiguration(classes = AuthenticationTestBeans.class)
@ExtendWith({MockitoExtension.class, SpringExtension.class})
@ActiveProfiles("test")
class TokenExchangeServiceTest {

    @MockBean
    HttpClient httpClient;
    @MockBean
    BaseConfiguration baseConfiguration;

    @Autowired
    TokenExchangeResponder responder;

    // The tests stub and verify through separate get() calls, so they rely on the supplier handing
    // back the same AccessBridge mock every time.
    @Autowired
    Supplier<AccessBridge> accessBridgeSupplier;

    // Fixed token input; parsing and verification are mocked to accept any string, so the tests do
    // not depend on what it contains.
    String JWT_TOKEN = """
            eyJ2ZXIiOiIyIiwidHlwIjoiSldUIiwiYWxnIjoiUlMyNTYiLCJraWQiOiJ6MF9HZ2EzeUJyUkZq
            LTctay0tVlh4aXJpcVVxLWR1VmZlVWpnTDI3MWIwIn0.eyJleHQiOiJ7XCJiYXNlX3VybFwiOlwi
            aHR0cDovL2RvY2tlci5mb3IubWFjLmxvY2FsaG9zdDo4MDgyXCIsXCJleGNoYW5nZV91cmxcIjpc
            Imh0dHA6Ly9kb2NrZXIuZm9yLm1hYy5sb2NhbGhvc3Q6ODA4Mi9hcnRpZmFjdG9yeS9hcGkvdjEv
            c2VydmljZV90cnVzdC9leGNoYW5nZVwiLFwicGFpcmluZ191cmxcIjpcImh0dHA6Ly9kb2NrZXIu
            Zm9yLm1hYy5sb2NhbGhvc3Q6ODA4Mi9hcnRpZmFjdG9yeS9hcGkvdjEvc2VydmljZV90cnVzdC9w
            YWlyaW5nXCIsXCJyZXZvY2FibGVcIjp0cnVlfSIsInN1YiI6ImpmcnRAMDFoN2ZmcDRnZzE2dmEw
            ZDJ6c3prejFuNjYvdXNlcnMvYWRtaW4iLCJzY3AiOiJpbnRlcm5hbDpzZXJ2aWNlLXRydXN0L3Bh
            aXJpbmcvZmVkZXJhdGVkLXJlcG8vKjp4IiwiYXVkIjoiamZydEAwMWg3ZmZwNGdnMTZ2YTBkMnpz
            emt6MW42NiIsImlzcyI6ImpmcnRAMDFoN2ZmcDRnZzE2dmEwZDJ6c3prejFuNjYvdXNlcnMvYWRt
            aW4iLCJleHAiOjE2OTE2NjYyNzYsImlhdCI6MTY5MTY2MzI3NiwianRpIjoiNGE1MzgzZmYtNzc1
            Zi00ZDQ2LThmZTktYmYxMjA3OTFmZmRiIn0.MAuk_8n0NVBF_jKin-po8vQiH6xK5PadsvFLr6A1
            xo1BfajJT4AcPrOwyqmyNnFa9wjQl_qEuJrYsc8Lu9_Bagj5bYIROsKXFIfIDKBV7sEaT7bfrqcd
            8Wf1iH868DlYrb7mAl1iLehBzOGGUfV2XiZygz-6M_Jq65t6Xi9SEGx0Q2qnHAnMo_LqeJXdpbec
            gW47Aiqs_jLUDr5PpBpAYbjw2hfJT8mX4Q9gHsc3OypA7jvbfomj53Ix80ZJyc2C5-9SYTbDJWMW
            JwxnLYhRwFTNU5PDSDqn9zlSP9vUkLY2sEVPQ1tb1-fTnrKgc1L0Cl9en0wpj6AhtgyqraFdrA
            """;

    // The responder verifies the token with Access before reading it.
    @BeforeEach
    void tokenVerifies() {
        // Only isSuccessful is stubbed on the mocked result, returning true, so each test starts
        // from a token that passes verification.
        TokenVerifyResult verified = mock(TokenVerifyResult.class);
        when(verified.isSuccessful()).thenReturn(true);
        // anyString matches both JWT_TOKEN and the value read back from the mocked token, so
        // verification succeeds whichever one is passed.
        when(accessBridgeSupplier.get().verifyToken(anyString())).thenReturn(verified);
    }

    @Test
    @SneakyThrows
    void exchangeMasterToken() {
        // mockStatic replaces the class's static methods on this thread only until the block
        // closes; leaving it open would make the next test's mockStatic for the same class fail.
        try (MockedStatic<JwtAccessTokenImpl> jwtAccessTokenStatic = mockStatic(JwtAccessTokenImpl.class)) {
            JwtAccessToken jwtAccessToken = mock(JwtAccessToken.class);
            String scope = "internal:service-trust/pairing/federated-repo/*:x";
            // The single scope entry matches the stub below, so getAuthenticationToken returns the
            // mocked response only if the responder passes this exact scope; any other argument
            // gets Mockito's default null.
            when(jwtAccessToken.getScope()).thenReturn(List.of(scope));
            when(jwtAccessToken.getTokenValue()).thenReturn(JWT_TOKEN);
            jwtAccessTokenStatic.when(() -> JwtAccessTokenImpl.parseTokenValue(ArgumentMatchers.anyString())).thenReturn(jwtAccessToken);
            when(accessBridgeSupplier.get().getAuthenticationToken(scope)).thenReturn(mock(TokenResponse.class));

            // The token value comes from the mock stubbed above, so it equals JWT_TOKEN.
            responder.exchangeMasterToken(jwtAccessToken.getTokenValue(), "test-operation", "jfrtfs@1234567890");

            // Exactly one token request to Access is expected for one exchange.
            verify(accessBridgeSupplier.get(), times(1)).getAuthenticationToken(anyString());
        }
    }

    @Test
    void exchangeMasterTokenErrorParsingTokenValue() {
        try (MockedStatic<JwtAccessTokenImpl> jwtAccessTokenStatic = mockStatic(JwtAccessTokenImpl.class)) {
            String scope = "internal:service-trust/pairing/federated-repo/*:x";
            // The parser throws IllegalArgumentException, which the responder is expected to turn
            // into TokenExchangeException.
            jwtAccessTokenStatic.when(() -> JwtAccessTokenImpl.parseTokenValue(ArgumentMatchers.anyString()))
                    .thenThrow(new IllegalArgumentException("Failed to parse token."));
            when(accessBridgeSupplier.get().getAuthenticationToken(scope)).thenReturn(mock(TokenResponse.class));

            assertThrows(TokenExchangeException.class, () -> responder.exchangeMasterToken(JWT_TOKEN, "test-operation", "jfrtfs@1234567890"));

            // never() proves that a parse failure ends the exchange before Access is asked for a
            // token, so the stub above is never used.
            verify(accessBridgeSupplier.get(), never()).getAuthenticationToken(anyString());
        }
    }

    @Test
    void exchangeMasterTokenAccessCommunicationError() {
        try (MockedStatic<JwtAccessTokenImpl> jwtAccessTokenStatic = mockStatic(JwtAccessTokenImpl.class)) {
            JwtAccessToken jwtAccessToken = mock(JwtAccessToken.class);
            String scope = "internal:service-trust/pairing/federated-repo/*:x";
            when(jwtAccessToken.getScope()).thenReturn(List.of(scope));
            jwtAccessTokenStatic.when(() -> JwtAccessTokenImpl.parseTokenValue(ArgumentMatchers.anyString())).thenReturn(jwtAccessToken);
            // AccessClientException from the bridge must also come out as TokenExchangeException.
            when(accessBridgeSupplier.get().getAuthenticationToken(scope))
                    .thenThrow(new AccessClientException("example Access communication exception"));

            assertThrows(TokenExchangeException.class, () -> responder.exchangeMasterToken(JWT_TOKEN, "test-operation", "jfrtfs@1234567890"));

            // times(1) shows the failing request was made exactly once and not retried.
            verify(accessBridgeSupplier.get(), times(1)).getAuthenticationToken(anyString());
        }
    }
}
