/*
 * Checks the multi-tenant service ID lookup, which takes the ConfigsService bean from the Spring
 * application context and reads the service.id config. Before each test, a mocked context hands
 * out a mocked ConfigsService. The tests show that the first value read is kept and later config
 * changes are ignored. They also show that setServiceIdIfNeeded does not replace the configured
 * value.
 */
package org.jalrenor.rtfs.common.serviceid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.rtfs.common.configs.ConfigsService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.springframework.context.ApplicationContext;

class MultiTenantServiceIdServiceTest {

    /**
     * The formatted name every test expects; it matches the value the config mock returns.
     */
    private final String SERVICE_ID = "jfrtfs@1234567890";

    @Mock
    ApplicationContext applicationContext;

    @Mock
    ConfigsService configsService;

    @BeforeEach
    void setup() {
        // openMocks has to run before the stubbing below, otherwise the @Mock fields are still
        // null.
        MockitoAnnotations.openMocks(this);
        when(applicationContext.getBean(ConfigsService.class)).thenReturn(configsService);
    }

    @Test
    void getServiceId() {
        // any() matches whatever the second argument is, so only the service.id key decides the
        // stubbed answer.
        when(configsService.getConfig(eq("service.id"), any())).thenReturn(ServiceId.valueOf("jfrtfs@1234567890"));
        MultiTenantServiceIdService multiTenantServiceIdService = new MultiTenantServiceIdService(applicationContext);
        assertEquals(SERVICE_ID, multiTenantServiceIdService.getServiceId().getFormattedName());
    }

    @Test
    void getServiceIdFromAlreadyStored() {
        when(configsService.getConfig(eq("service.id"), any())).thenReturn(ServiceId.valueOf(SERVICE_ID));
        MultiTenantServiceIdService multiTenantServiceIdService = new MultiTenantServiceIdService(applicationContext);
        // Verify that we actually store the configured service ID in the object
        multiTenantServiceIdService.getServiceId();
        // Change the service ID returned from Configs service
        when(configsService.getConfig(eq("service.id"), any())).thenReturn("jfrtfs@irrelevant");
        // Expect the service ID from the config service to be ignored
        assertEquals(SERVICE_ID, multiTenantServiceIdService.getServiceId().getFormattedName());
    }

    @Test
    void setServiceIdIfNeededNotTakingEffect() {
        when(configsService.getConfig(eq("service.id"), any())).thenReturn(ServiceId.valueOf(SERVICE_ID));
        MultiTenantServiceIdService multiTenantServiceIdService = new MultiTenantServiceIdService(applicationContext);
        // This value differs from the configured one only in its last digit, so an override would
        // show up in the assertion.
        multiTenantServiceIdService.setServiceIdIfNeeded("jfrtfs@123456783");
        // Service ID returned should be the one from the Config service
        assertEquals(SERVICE_ID, multiTenantServiceIdService.getServiceId().getFormattedName());
    }
}
