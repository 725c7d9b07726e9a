/*
 * Unit-tests LocalTokenProviderImpl with plain Mockito and no Spring context. Before each test,
 * mocks for AccessBridge and its supplier are opened and the supplier is stubbed to return the
 * bridge mock; after each test the mocks are closed. The tests check three cases: a real scope
 * reaches the bridge, a null or blank scope is rejected with ArtifactoryFederationException, and
 * an AccessClientException from the bridge surfaces as that same exception type.
 */
package org.jalrenor.rtfs.authentication;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.MockitoAnnotations.openMocks;

import java.util.function.Supplier;

import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.access.AccessClientException;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullAndEmptySource;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mock;

class LocalTokenProviderImplTest {
    @Mock
    AccessBridge accessBridge;
    @Mock
    Supplier<AccessBridge> accessBridgeSupplier;
    /**
     * This is the handle returned by openMocks; closing it in cleanUp ends the mock session opened
     * for that test.
     */
    AutoCloseable mocks;

    @BeforeEach
    void setUp() {
        mocks = openMocks(this);
        // This must follow openMocks so the freshly created supplier mock is the one stubbed.
        // Unstubbed, get() on a mock returns null and the provider would have no bridge.
        when(accessBridgeSupplier.get()).thenReturn(accessBridge);
    }

    @AfterEach
    void cleanUp() throws Exception {
        mocks.close();
    }

    @Test
    @DisplayName("Happy flow :)")
    void getAuthenticationToken_shouldReturnAToken() throws ArtifactoryFederationException {
        var localTokenProvider = spy(new LocalTokenProviderImpl(accessBridgeSupplier));
        // any() also matches null, so this stub answers whatever scope value the provider passes
        // on.
        when(accessBridge.getAuthenticationToken(any())).thenReturn(mock(TokenResponse.class));

        localTokenProvider.getAuthenticationToken("test");

        // Only checks that the bridge was called with a non-null string; the returned token itself
        // is not asserted.
        verify(accessBridge).getAuthenticationToken(anyString());
    }

    /**
     * Runs once each for null, empty, two spaces, a tab and a newline, and every one must throw.
     */
    @ParameterizedTest(name = "Negative test - illegal key input \"{0}\"")
    @NullAndEmptySource
    @ValueSource(strings = {"  ", "\t", "\n"})
    void getAuthenticationTokenGivenBlankKey_shouldThrowArtifactoryFederationException(String scope) {
        var localTokenProvider = spy(new LocalTokenProviderImpl(accessBridgeSupplier));
        assertThrows(ArtifactoryFederationException.class, () -> localTokenProvider.getAuthenticationToken(scope));
    }

    @Test
    @DisplayName("Negative test - Access communication failures")
    void getAuthenticationToken_shouldThrowArtifactoryFederationExceptionGivenAccessCommunicationIssues() {
        var localTokenProvider = spy(new LocalTokenProviderImpl(accessBridgeSupplier));
        // given
        when(accessBridge.getAuthenticationToken(any()))
                .thenThrow(mock(AccessClientException.class));

        // The mocked AccessClientException thrown by the bridge must come out of the provider as
        // ArtifactoryFederationException.
        assertThrows(ArtifactoryFederationException.class, () -> localTokenProvider.getAuthenticationToken("test"));
    }

}
