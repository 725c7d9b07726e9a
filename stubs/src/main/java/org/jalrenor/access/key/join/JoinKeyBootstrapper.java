/*
 * Stand-in for the maker's Access client library: the join key, read from the system configuration
 * (shared.security.joinKey in system.yaml) when asked for. The configuration is already loaded,
 * so there is nothing to wait for: the read timeout only shows in the error.
 */
package org.jalrenor.access.key.join;

import com.jalrenor.sysconf.SysConfig;

public class JoinKeyBootstrapper {

    private final SysConfig sysConfig;
    private final long readTimeoutMs;

    public JoinKeyBootstrapper(SysConfig sysConfig, long readTimeoutMs) {
        this.sysConfig = sysConfig;
        this.readTimeoutMs = readTimeoutMs;
    }

    public String getJoinKey() {
        return sysConfig.helper().getJoinKey()
                .filter(key -> !key.isBlank())
                .orElseThrow(() -> new IllegalStateException(
                        "No join key in the system configuration (read timeout " + readTimeoutMs + " ms)"));
    }
}
