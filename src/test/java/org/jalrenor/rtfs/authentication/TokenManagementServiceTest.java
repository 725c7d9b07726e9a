/*
 * Tests TokenManagementService, which saves and reads master tokens for remote JPDs through the
 * AccessBridge config API. A remote base URL is first mapped to a JPD id by
 * RemoteJpdManagementService.addJpdConfig, and that id is formatted into the config key
 * "federation.rtfs.<id>.master.token", which holds a MasterTokenConfig. Setup opens the @Mock
 * fields and makes the tenant-context supplier return the TenantContext mock; cleanup closes them
 * again. The tests cover a read, a save, a save that must replace a value read earlier, and a
 * failing JPD lookup.
 */
package org.jalrenor.rtfs.authentication;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.util.Optional;
import java.util.function.Supplier;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.authentication.error.MasterTokenNotFoundException;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.HttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ActiveProfiles("test")
@ContextConfiguration(classes = AuthenticationTestBeans.class)
@ExtendWith({MockitoExtension.class, SpringExtension.class})
public class TokenManagementServiceTest {

    // The supplier bean below returns this mock, so the service sees a tenant context without any
    // tenant being set up.
    @Mock
    private TenantContext tenantContext;

    @MockBean
    BaseConfiguration baseConfiguration;
    @MockBean
    HttpClient httpClient;

    @MockBean
    Supplier<TenantContext> tenantContextSupplier;

    // This bean is autowired yet stubbed with when(...), so the test beans must provide it as a
    // mock.
    @Autowired
    RemoteJpdManagementService remoteJpdManagementService;

    @Autowired
    Supplier<AccessBridge> accessBridgeSupplier;
    @Autowired
    TokenManagementService tokenManagementService;

    // Handle from openMocks, closed after each test so mocks opened for one test do not carry over
    // to the next.
    AutoCloseable mocks;

    @BeforeEach
    public void setUp() {
        mocks = MockitoAnnotations.openMocks(this);
        when(tenantContextSupplier.get()).thenReturn(tenantContext);
    }

    @AfterEach
    public void cleanup() throws Exception {
        mocks.close();
    }

    @Test
    public void testGetMasterTokenByHostUrl() throws Exception {
        String jpdId = "jpdId";
        String remoteHostBaseUrl = "https://test-com.example";
        // With jpdId "jpdId" the key is "federation.rtfs.jpdId.master.token"; it must match the
        // service's key exactly, since an unmatched key gets Mockito's default empty Optional.
        String masterTokenKey = "federation.rtfs.%s.master.token".formatted(jpdId);
        String accessToken = "accessToken";
        when(remoteJpdManagementService.addJpdConfig(any())).thenReturn(jpdId);
        when(accessBridgeSupplier.get().getConfig(eq(masterTokenKey), eq(TokenManagementService.MasterTokenConfig.class)))
                .thenReturn(Optional.of(new TokenManagementService.MasterTokenConfig(accessToken)));

        String result = tokenManagementService.getMasterTokenByJpdUrl(remoteHostBaseUrl);

        Assertions.assertEquals(accessToken, result);
    }

    @Test
    public void testSaveMasterToken() throws MasterTokenNotFoundException {
        String tenantId = "tenantId";
        String remoteHostBaseUrl = "https://test-com.example";
        String masterToken = "masterToken";
        String jpdId = "jpdId";
        String masterTokenKey = "federation.rtfs.%s.master.token".formatted(jpdId);
        when(remoteJpdManagementService.addJpdConfig(any())).thenReturn(jpdId);

        tokenManagementService.saveMasterToken(remoteHostBaseUrl, masterToken);

        // The save is checked by key and by the literal false third argument; the stored
        // MasterTokenConfig is matched only by type.
        verify(accessBridgeSupplier.get())
                .setConfig(eq(masterTokenKey), any(TokenManagementService.MasterTokenConfig.class), eq(false));
    }

    @Test
    public void testSaveMasterToken_ReplacesCachedToken() throws Exception {
        String remoteHostBaseUrl = "https://replaced.example";
        // Same key format written out for the id "replacedJpdId".
        String masterTokenKey = "federation.rtfs.replacedJpdId.master.token";
        when(remoteJpdManagementService.addJpdConfig(any())).thenReturn("replacedJpdId");
        // Consecutive return values: the first getConfig call yields oldToken and all later calls
        // newToken, so the last assertion fails if the service keeps returning the value it read
        // first.
        when(accessBridgeSupplier.get().getConfig(eq(masterTokenKey), eq(TokenManagementService.MasterTokenConfig.class)))
                .thenReturn(Optional.of(new TokenManagementService.MasterTokenConfig("oldToken")),
                        Optional.of(new TokenManagementService.MasterTokenConfig("newToken")));
        Assertions.assertEquals("oldToken", tokenManagementService.getMasterTokenByJpdUrl(remoteHostBaseUrl));

        tokenManagementService.saveMasterToken(remoteHostBaseUrl, "newToken");

        Assertions.assertEquals("newToken", tokenManagementService.getMasterTokenByJpdUrl(remoteHostBaseUrl));
    }

    @Test
    public void testSaveMasterToken_Exception() {
        String tenantId = "tenantId";
        String remoteHostBaseUrl = "https://test-com.example";
        String masterToken = "masterToken";
        // A RuntimeException from the JPD lookup is expected to surface from saveMasterToken as
        // MasterTokenNotFoundException.
        doThrow(new RuntimeException("Error")).when(remoteJpdManagementService).addJpdConfig(any());
        Assertions.assertThrows(MasterTokenNotFoundException.class, () ->
                tokenManagementService.saveMasterToken(remoteHostBaseUrl, masterToken));

    }

}
