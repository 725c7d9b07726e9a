/*
 * Unit tests for LocalJpdService, run against a mocked ArtifactoryBridge. One test checks that a
 * failure to get the federated URL is reported as a JpdCacheException whose message names the
 * tenant. The other feeds a fixed sequence of federated URL responses and checks isRemoteMember
 * for three member and tenant pairings.
 */
package org.jalrenor.rtfs.common.jpd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.spy;

import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.dto.member.FederatedUrlResponse;
import org.jalrenor.rtfs.dto.member.MirrorMode;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class LocalJpdServiceTest {

    @Test
    void testGetJpdException() throws JpdResolveException {
        ArtifactoryBridge mockBridge = Mockito.mock(ArtifactoryBridge.class);
        // Mockito builds a JpdResolveException from the class, so every call to getFederatedUrl
        // fails. getJpd is then expected to wrap that failure instead of passing it through.
        Mockito.when(mockBridge.getFederatedUrl()).thenThrow(JpdResolveException.class);
        LocalJpdService hostCache = new LocalJpdService(mockBridge);
        String tenantId = "tenant";
        JpdCacheException jpdCacheException = assertThrows(JpdCacheException.class, () -> hostCache.getJpd(tenantId));
        // The check is on a substring, so extra text around the tenant message does not break it.
        Assertions.assertTrue(jpdCacheException.getMessage().contains("Failed to get host for tenant: tenant"));
    }

    @Test
    void testIsRemoteMember() throws JpdResolveException {
        ArtifactoryBridge mockBridge = Mockito.mock(ArtifactoryBridge.class);
        LocalJpdService hostCache = spy(new LocalJpdService(mockBridge));
        FullMember localMember = new FullMember("localKey", "localHost", true, MirrorMode.bidirectional, "localPlatform");
        FullMember remoteMember = new FullMember("remoteKey", "remoteHost", true, MirrorMode.bidirectional, "remotePlatform");

        // Consecutive stubbing: successive calls to getFederatedUrl return localPlatform, then
        // none, then localPlatform. That last response repeats for any further call.
        Mockito.when(mockBridge.getFederatedUrl()).thenReturn(new FederatedUrlResponse("localPlatform"))
                .thenReturn(new FederatedUrlResponse("none"))
                .thenReturn(new FederatedUrlResponse("localPlatform"));
        assertTrue(hostCache.isRemoteMember(localMember, new RepoTenantId("tenant", "localKey2")));
        assertTrue(hostCache.isRemoteMember(remoteMember, new RepoTenantId("tenant2", "remoteKey")));
        // Of the three pairings, only this one is expected to be non-remote: the local member
        // whose key equals the repo key.
        assertFalse(hostCache.isRemoteMember(localMember, new RepoTenantId("tenant", "localKey")));
    }
}
