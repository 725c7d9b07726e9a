/*
 * Exercises AccessBridgeImpl against mocked AccessClient, TokenClient and
 * AccessClientConfigProvider: token verification is delegated to the token client with its
 * exceptions passed through, authentication tokens are cached for the configured expiration, close
 * swallows client failures, and config values round-trip through setConfig, getConfig and
 * deleteConfig. setUp stubs the mocks and then builds a shared bridge, and tearDown closes the
 * mocks and that bridge. Several tests build their own bridge from the same stubs.
 */
package org.jalrenor.rtfs.authentication.access;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import lombok.SneakyThrows;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientHttpException;
import org.jalrenor.access.client.token.TokenClient;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.client.token.TokenVerifyResponse;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@SuppressWarnings("unchecked")
class AccessBridgeImplTest {
    @Mock
    TokenClient tokenClient;
    @Mock
    private AccessClientConfigProvider accessClientConfig;
    @Mock
    private AccessClient accessClient;

    private AccessBridgeImpl accessBridge;

    private String TENANT_ID = "tenant1";
    private ServiceId SERVICE_ID = ServiceId.fromFormattedName("jfrtfs@1234567890");
    AutoCloseable mocks;

    @BeforeEach
    void setUp() {
        // openMocks must run before any stubbing so the @Mock fields are non-null; the returned
        // handle is released in tearDown.
        mocks = MockitoAnnotations.openMocks(this);
        TestGrpcPlatformConfigClient platformConfigClient = new TestGrpcPlatformConfigClient();
        when(accessClient.cachedGrpcPlatformConfigs()).thenReturn(platformConfigClient);
        // token() always returns the same tokenClient mock, so stubbing or verifying through
        // tokenClient and through accessClient.token() hits one object.
        when(accessClient.token()).thenReturn(tokenClient);
        when(accessClientConfig.getNodeId()).thenReturn(UUID.randomUUID().toString());
        // Two-second expiry that the caching test waits out.
        when(accessClientConfig.getCacheExpiration()).thenReturn(Duration.ofSeconds(2));
        // Stubs are in place before construction, so anything the constructor reads from the
        // client or config already gets them.
        accessBridge = new AccessBridgeImpl(accessClient, accessClientConfig, SERVICE_ID, TENANT_ID);
    }

    @AfterEach
    void tearDown() throws Exception {
        mocks.close();
        accessBridge.close();
    }

    @Test
    void verifyToken_ShouldCallAccessClientVerify() throws Exception {
        TokenVerifyResult verifyResult = mock(TokenVerifyResult.class);
        when(tokenClient.verify(anyString())).thenReturn(verifyResult);
        // try-with-resources closes this local bridge; the shared field bridge is still closed
        // separately in tearDown.
        try (AccessBridge accessBridge = new AccessBridgeImpl(accessClient, accessClientConfig, SERVICE_ID, TENANT_ID)) {
            TokenVerifyResult result = accessBridge.verifyToken("token");
            verify(tokenClient).verify(anyString());
            Assertions.assertEquals(verifyResult, result);
        }
    }

    @Test
    void verifyToken_ShouldThrowAccessClientException_WhenAccessClientFails() {
        AccessClientException accessClientException = new AccessClientException("Access Client Exception");
        Mockito.when(tokenClient.verify(anyString())).thenThrow(accessClientException);
        AccessBridge accessBridge = new AccessBridgeImpl(accessClient, accessClientConfig, SERVICE_ID, TENANT_ID);
        assertThrows(AccessClientException.class, () -> accessBridge.verifyToken("token"));
        verify(tokenClient).verify(anyString());
    }

    @Test
    void verifyTokenWithAccessServiceId_ShouldCallAccessClientVerifyOnServer() {
        TokenVerifyResponse verifyResponse = mock(TokenVerifyResponse.class);
        // isNull() matches only when the bridge passes null as the second argument, so a non-null
        // value would leave the stub unmatched and return null.
        when(tokenClient.verifyOnServer(anyString(), isNull())).thenReturn(verifyResponse);
        AccessBridgeImpl accessBridge = new AccessBridgeImpl(accessClient, accessClientConfig, SERVICE_ID, TENANT_ID);
        TokenVerifyResponse result = accessBridge.verifyTokenWithAccessServiceId("token");
        verify(accessClient.token()).verifyOnServer(anyString(), isNull());
        Assertions.assertEquals(verifyResponse, result);
    }

    @Test
    void verifyTokenWithAccessServiceId_ShouldThrowAccessClientException_WhenAccessClientFails() {
        AccessClientException accessClientException = new AccessClientException("Access Client Exception");
        Mockito.when(accessClient.token().verifyOnServer(anyString(), isNull())).thenThrow(accessClientException);
        AccessBridgeImpl accessBridge = new AccessBridgeImpl(accessClient, accessClientConfig, SERVICE_ID, TENANT_ID);
        assertThrows(AccessClientException.class, () -> accessBridge.verifyTokenWithAccessServiceId("token"));
        verify(accessClient.token()).verifyOnServer(anyString(), isNull());
    }

    @Test
    void createNewAuthenticationToken_ShouldCallClientCreateTokenOnlyOnceDuringCachingPeriod() throws InterruptedException {
        // Each create call returns a fresh mock response, so only the call count matters here.
        when(accessClient.token().create(any())).thenReturn(mock(TokenResponse.class));
        accessBridge = new AccessBridgeImpl(accessClient, accessClientConfig, SERVICE_ID, TENANT_ID);
        accessBridge.getAuthenticationToken("test");
        // The first request for "test" misses the cache and creates one token.
        verify(accessClient.token(), times(1)).create(any());
        // Ten further requests 100 ms apart span about one second, inside the two-second expiry,
        // so each is served from cache and the create count stays at one.
        int times = 0;
        do {
            accessBridge.getAuthenticationToken("test");
            Thread.sleep(100);
        } while (++times < 10);

        verify(accessClient.token(), times(1)).create(any());

        // Sleeping the full expiry puts about three seconds since the first create, so the next
        // request must create again and the count reaches two.
        Thread.sleep(Duration.ofSeconds(2).toMillis());
        accessBridge.getAuthenticationToken("test");
        verify(accessClient.token(), times(2)).create(any());
    }

    @Test
    void createNewAuthenticationToken_shouldHandleCacheUncheckedException() {
        // A spy keeps the real getAuthenticationToken while letting createNewAuthenticationToken
        // be stubbed.
        accessBridge = spy(accessBridge);
        // doThrow().when() stubs without invoking the real method; the loader failure must surface
        // from getAuthenticationToken as AccessClientException rather than as the raw HTTP
        // exception.
        doThrow(AccessClientHttpException.class).when(accessBridge).createNewAuthenticationToken("test");
        assertThrows(AccessClientException.class, () -> accessBridge.getAuthenticationToken("test"));
    }

    @Test
    @SneakyThrows
    void close_ShouldOnlyWarn_WhenCloseThrowsException() {
        // The client's close throws a checked IOException; the test passes only if bridge.close()
        // does not propagate it and the client's close was still attempted.
        doThrow(new IOException("")).when(accessClient).close();
        AccessBridge bridge = new AccessBridgeImpl(accessClient, accessClientConfig, SERVICE_ID, TENANT_ID);
        bridge.close();
        verify(accessClient).close();
    }

    @Test
    void testGetConfig() {
        String someKey = "some key";
        Member member1 = new Member(
                "repo-1",
                "https://someUrl1.com"
        );
        // The stored Member must come back equal under the same key.
        accessBridge.setConfig(someKey, member1, false);
        Member loadedMember = accessBridge.getConfig(someKey, Member.class).orElseThrow();
        Assertions.assertEquals(member1, loadedMember);
    }

    @Test
    void testDeleteConfig() {
        String someKey = "some key";
        Member member1 = new Member(
                "repo-1",
                "https://someUrl1.com"
        );
        accessBridge.setConfig(someKey, member1, false);
        Member loadedMember = accessBridge.getConfig(someKey, Member.class).orElseThrow();
        Assertions.assertEquals(member1, loadedMember);
        // Test delete config
        accessBridge.deleteConfig(someKey);
        // After deletion the key yields an empty Optional instead of throwing.
        Optional<Member> loadedMemberAfterDelete = accessBridge.getConfig(someKey, Member.class);
        Assertions.assertTrue(loadedMemberAfterDelete.isEmpty());
    }

    @Test
    void testGetConfigWrongKey() {
        String wrongKey = "wrong key";
        // A key never set also yields an empty Optional.
        Optional<Member> loadedMember = accessBridge.getConfig(wrongKey, Member.class);
        Assertions.assertTrue(loadedMember.isEmpty());
    }
}
