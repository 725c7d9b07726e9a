/*
 * Stand-in for the maker's system configuration library: platform-wide values read from the same
 * configuration (router URL, join key, bootstrap key read timeout).
 */
package com.jalrenor.sysconf;

import java.util.Optional;

public class SysConfigHelper {

    private final SysConfig sysConfig;

    SysConfigHelper(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }

    public String getRouterUrl() {
        return sysConfig.get("shared.router.url", "http://localhost:8082");
    }

    public Optional<String> getJoinKey() {
        return Optional.ofNullable(sysConfig.get("shared.security.joinKey", null));
    }

    public long getBootstrapKeyReadTimeoutMs() {
        return Long.parseLong(sysConfig.get("shared.security.bootstrapKeyReadTimeoutMs", "120000"));
    }
}
