/*
 * Tests the token-exchange initiator bean from AuthenticationTestBeans under the "test" profile,
 * with the configuration and HTTP client replaced by Spring mock beans. Each test calls
 * sendExchangeTokenRequest with a token, a target URL and an operation array. It then checks
 * either that exactly one POST reached the mocked client, or that a malformed URL, a checked
 * client exception or a runtime client exception comes out as TokenExchangeException.
 */
package org.jalrenor.rtfs.authentication;

import lombok.SneakyThrows;

import org.jalrenor.rtfs.authentication.error.TokenExchangeException;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.network.HttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ContextConfiguration(classes = AuthenticationTestBeans.class)
@ExtendWith({MockitoExtension.class, SpringExtension.class})
@ActiveProfiles("test")
class TokenExchangeClientTest {
    @Autowired
    TokenExchangeInitiator tokenExchangeClient;

    @MockBean
    BaseConfiguration baseConfiguration;

    @MockBean
    HttpClient httpClient;

    @BeforeEach
    void setUp() {
        // Spring resets @MockBean mocks after each test, so the node id stub has to be set again
        // before every test.
        when(baseConfiguration.getNodeId()).thenReturn("1234567890");
    }

    @Test
    void testSendExchangeTokenRequest() throws ArtifactoryFederationException {
        tokenExchangeClient.sendExchangeTokenRequest("mastertoken", "http://test-io.example", new String[]{"op"});
        // The mocked post is not stubbed here, so it returns Mockito's default; only the number of
        // calls is checked, not the arguments or the response handling.
        verify(httpClient, times(1)).post(any(), any(), any(), any());
    }

    @Test
    void testSendExchangeTokenRequestWithInvalidUrlShouldFail() {
        // The scheme "http###" is not a valid URL, and the test expects that to be reported as
        // TokenExchangeException rather than as a URL parsing exception.
        assertThrows(TokenExchangeException.class, () ->
                tokenExchangeClient.sendExchangeTokenRequest("mastertoken", "http###://badurl", new String[]{"op"}));
    }

    @Test
    @SneakyThrows
    void testSendExchangeTokenRequestOnCommunicationErrorsShouldFail() {
        // Given
        when(httpClient.post(any(), any(), any(), any())).thenThrow(mock(ArtifactoryFederationException.class));
        // When
        assertThrows(TokenExchangeException.class, () ->
                tokenExchangeClient.sendExchangeTokenRequest("mastertoken", "http://test-io.example", new String[]{"op"}));

    }

    @Test
    @SneakyThrows
    void testSendExchangeTokenRequestOnGeneralInternalErrorsShouldFail() {
        // Given
        when(httpClient.post(any(), any(), any(), any())).thenThrow(mock(RuntimeException.class));
        // When
        assertThrows(TokenExchangeException.class, () ->
                tokenExchangeClient.sendExchangeTokenRequest("mastertoken", "http://test-io.example", new String[]{"op"}));

    }
}
