/*
 * Unchecked error for a missing tenant, with a message such as "Missing tenant: abc".
 */
package org.jalrenor.rtfs.multitenancy;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class TenantNotFoundException extends RuntimeException {
    public TenantNotFoundException(String tenantId, Exception cause) {
        super("Missing tenant: " + tenantId, cause);
    }
}
