/*
 * Checks that the health endpoint is built from the context argument alone, with "/readiness"
 * appended, ignoring the service id and node.
 */
package org.jalrenor.rtfs.authentication.access;

import org.jalrenor.access.common.ServiceId;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class AppRouterRegistrationDataTest {
    @Test
    void getHealthEndpoint() {
        AppRouterRegistrationData app = new AppRouterRegistrationData(new ServiceId("jfrtfs", "id"), "node", "context");
        String healthEndpoint = app.getHealthEndpoint();
        Assertions.assertEquals("context/readiness", healthEndpoint);
    }
}
