/*
 * Checks the single-tenant service ID holder: it starts with no ID, and after setServiceIdIfNeeded
 * with a jfrt-prefixed value the formatted name is expected to read jfrtfs with the same digits.
 */
package org.jalrenor.rtfs.common.serviceid;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class DefaultTenantServiceIdServiceTest {

    @Test
    void testNoServiceId() {
        DefaultTenantServiceIdService serviceIdService = new DefaultTenantServiceIdService();
        Assertions.assertNull(serviceIdService.getServiceId());
    }

    @Test
    void testSetServiceIdService() {
        DefaultTenantServiceIdService serviceIdService = new DefaultTenantServiceIdService();
        serviceIdService.setServiceIdIfNeeded("jfrt@012345678");
        Assertions.assertEquals("jfrtfs@012345678", serviceIdService.getServiceId().getFormattedName());
    }
}
