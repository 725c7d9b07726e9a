/*
 * Registers the beans the authentication tests run against, active only under the test profile.
 * AccessBridge is a Mockito mock reached through a supplier bean. The token exchange client and
 * service, the service-id service, and the token management and authentication services are real
 * objects built over those mocks. A test that declares its own mock bean of one of these types
 * replaces the matching bean here.
 */
package org.jalrenor.rtfs.authentication;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.util.Map;
import java.util.function.Supplier;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.serviceid.DefaultTenantServiceIdService;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;

@TestConfiguration
@Profile("test")
public class AuthenticationTestBeans {

    @MockBean
    AccessBridge accessBridge;

    @Bean
    ServiceIdService serviceIdService() {
        var defaultTenantServiceIdService = new DefaultTenantServiceIdService();
        // The id is set once, before the bean is returned, so every test sharing this context sees
        // the same service id.
        defaultTenantServiceIdService.setServiceIdIfNeeded("jfrt@013330000");
        return defaultTenantServiceIdService;
    }

    @Bean
    TokenExchangeInitiator tokenExchangeInitiator() {
        return new TokenExchangeClient();
    }

    @Bean
    TokenExchangeResponder tokenExchangeResponder() {
        return new TokenExchangeService();
    }

    @Bean("test-accessBridgeSupplier")
    Supplier<AccessBridge> accessBridgeSupplier() {
        // The lambda reads the field on each call, so it returns whichever mock Spring injected
        // into accessBridge.
        return () -> accessBridge;
    }

    /**
     * This is a plain field, not a bean, so it reaches only the TokenManagementService built
     * below. Each get() creates a new TenantContext with fixed values.
     */
    Supplier<TenantContext> tenantContextSupplier = () -> new TenantContext("test-tenant", "http://remote.host.url", "ABCDEFGHIJKLMNOP", "QRSTUVWXYZ", Map.of());

    @MockBean
    RemoteJpdManagementService remoteJpdManagementServiceMock;

    @Bean("test-hostManagementService")
    RemoteJpdManagementService hostManagementService() {
        return remoteJpdManagementServiceMock;
    }

    @Bean("test-tokenManagementService")
    TokenManagementService tokenManagementService() {
        // Calling accessBridgeSupplier() inside a configuration class goes through its bean-method
        // proxy. It therefore yields the registered supplier bean rather than a fresh lambda.
        return new TokenManagementService(accessBridgeSupplier(), remoteJpdManagementServiceMock, tenantContextSupplier);
    }

    @Bean
    TokenAuthenticationService tokenAuthenticationService() {
        return new TokenAuthenticationService(accessBridgeSupplier());
    }
}
