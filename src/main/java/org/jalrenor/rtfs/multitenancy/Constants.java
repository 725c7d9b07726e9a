/*
 * Shared tenant strings: the request header that carries the tenant id, and the fallback id used
 * when that header is absent.
 */
package org.jalrenor.rtfs.multitenancy;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Constants {
    public static final String EMPTY_TENANT = "rtfs_no_tenant";
    public static final String TENANT_ID_HEADER_NAME = "X-JFrog-Tenant-Id";
}
