/*
 * Tests RemoteTokenProviderImpl inside a Spring context built from AuthenticationTestBeans. The
 * tenant context supplier, TokenManagementService and TokenExchangeInitiator are replaced by
 * mocks. As exercised here, the provider gets a master token from TokenManagementService, sends a
 * token exchange request, and returns the access token from the response. Each test stubs these
 * steps and checks either the returned token, or that a blank URL, a missing master token or a
 * failed exchange surfaces as TokenProviderException.
 */
package org.jalrenor.rtfs.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.util.function.Supplier;

import org.jalrenor.app.service.trust.dto.ExchangeTokenResponse;
import org.jalrenor.rtfs.authentication.access.AccessClientException;
import org.jalrenor.rtfs.authentication.error.MasterTokenNotFoundException;
import org.jalrenor.rtfs.authentication.error.TokenExchangeException;
import org.jalrenor.rtfs.authentication.error.TokenProviderException;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullAndEmptySource;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

/**
 * The test profile must be active because AuthenticationTestBeans is declared for that profile
 * only; without it the context would lack those beans.
 */
@ActiveProfiles("test")
@ContextConfiguration(classes = {AuthenticationTestBeans.class})
@ExtendWith({MockitoExtension.class, SpringExtension.class})
class RemoteTokenProviderImplTest {

    // Adds a mocked Supplier<TenantContext> bean to the context. The configuration's own tenant
    // context supplier is a plain field, not a bean.
    @MockBean
    Supplier<TenantContext> tenantContextSupplier;

    // Replaces the configuration's TokenManagementService bean, so master-token lookups return
    // only what each test stubs.
    @MockBean
    TokenManagementService tokenManagementService;

    // Replaces the real TokenExchangeClient bean, so exchange requests go to a mock that returns
    // only stubbed answers.
    @MockBean
    TokenExchangeInitiator tokenExchangeClient;

    // A Mockito spy around the provider, added to the context if absent. Its real code runs
    // against the mocked beans above.
    @SpyBean
    RemoteTokenProviderImpl remoteTokenProvider;

    // The context is marked dirty after this test, so later tests start from a fresh context with
    // new mocks and spies. The three URLs differ only in path suffix, and each must yield the same
    // token.
    @DirtiesContext
    @ParameterizedTest
    @DisplayName("Happy flow :)")
    @ValueSource(strings = {"https://remote.host:8082", "https://remote.host:8082/artifactory", "https://remote.host:8082/artifactory/rtfs"})
    void testGetAuthenticationToken(String remoteUrl) throws TokenExchangeException, TokenProviderException, MasterTokenNotFoundException {
        // given
        when(tokenManagementService.getMasterTokenByJpdUrl(anyString())).thenReturn("1234567890");
        // The exchange response is a mock whose access token is the value the provider must hand
        // back unchanged.
        ExchangeTokenResponse exchangeResponse = mock(ExchangeTokenResponse.class);
        when(exchangeResponse.getAccessToken()).thenReturn("authToken");
        // anyString() does not match null, so this stub answers only calls in which none of the
        // three arguments is null; any other call returns null from the mock.
        when(tokenExchangeClient.sendExchangeTokenRequest(anyString(), anyString(), anyString())).thenReturn(exchangeResponse);

        // when
        String authenticationToken = remoteTokenProvider.getAuthenticationToken(remoteUrl, "operation");

        // then
        assertEquals("authToken", authenticationToken);
    }

    @ParameterizedTest(name = "Negative test - illegal key input \"{0}\"")
    @NullAndEmptySource
    @ValueSource(strings = {"  ", "\t", "\n"})
    void testGetAuthenticationTokenIllegalRemoteUrl(String remoteUrl) {
        // No stubs are set. Each of null, empty, two spaces, a tab and a newline passed as the
        // remote URL must end in TokenProviderException.
        assertThrows(TokenProviderException.class, () -> remoteTokenProvider.getAuthenticationToken(remoteUrl, "op-key"));
    }

    // A MasterTokenNotFoundException wrapping an AccessClientException stands for a failed call to
    // the token service. The provider must report it as TokenProviderException.
    @Test
    @DisplayName("Negative test - Access communication failures")
    void testGetAuthenticationTokenShouldThrowTokenProviderExceptionGivenAccessCommunicationIssues() throws MasterTokenNotFoundException {
        // given
        when(tokenManagementService.getMasterTokenByJpdUrl(anyString()))
                .thenThrow(new MasterTokenNotFoundException("", new AccessClientException("")));

        // when & then
        assertThrows(TokenProviderException.class, () -> remoteTokenProvider.getAuthenticationToken("https://remote.host:8082", "op-key"));
    }

    // Uses the same stub as the previous test, here standing for a master token absent from
    // platform configuration. In both cases the provider receives a MasterTokenNotFoundException.
    @Test
    @DisplayName("Negative test - Master Token missing in platform config")
    void testGetAuthenticationTokenShouldFailOnMissingMasterTokenInPlatformConfig() throws MasterTokenNotFoundException {
        // given
        when(tokenManagementService.getMasterTokenByJpdUrl(anyString()))
                .thenThrow(new MasterTokenNotFoundException("", new AccessClientException("")));

        // when & then
        assertThrows(TokenProviderException.class, () -> remoteTokenProvider.getAuthenticationToken("https://remote.host:8082", "op-key"));
    }

    // The master-token lookup succeeds, so the failure can only come from the exchange step.
    @Test
    @DisplayName("Negative test - Master Token missing in platform config")
    void testGetAuthenticationTokenShouldFailOnFailureToExchangeTokenWithRemote() throws MasterTokenNotFoundException, TokenExchangeException {
        // given
        when(tokenManagementService.getMasterTokenByJpdUrl(anyString())).thenReturn("1234567890");

        // any() on the third argument lets this stub match a null value there as well. The
        // TokenExchangeException it throws must reach the caller as TokenProviderException.
        when(tokenExchangeClient.sendExchangeTokenRequest(anyString(), anyString(), any())).
                thenThrow(new TokenExchangeException("", new ArtifactoryFederationException("", "")));

        // when & then
        assertThrows(TokenProviderException.class, () -> remoteTokenProvider.getAuthenticationToken("https://remote.host:8082", "op-key"));
    }
}
