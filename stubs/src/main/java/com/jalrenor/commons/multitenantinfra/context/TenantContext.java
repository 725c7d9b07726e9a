/*
 * Stand-in for the maker's multi-tenancy library: one tenant's platform (JPD) URL, join key and
 * master key.
 */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class TenantContext {
    private final String id;
    private final String jpdUrl;
    private final String joinKey;
    private final String masterKey;
    private final Map<String, String> additionalProperties;
}
