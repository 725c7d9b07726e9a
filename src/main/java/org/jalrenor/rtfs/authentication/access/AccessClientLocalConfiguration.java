/*
 * Reads access client settings from system configuration and falls back to fixed defaults for the
 * numeric settings. It derives the access URL from a configured base URL or, when none is set,
 * from the router URL.
 */
package org.jalrenor.rtfs.authentication.access;

import com.jalrenor.sysconf.SysConfig;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.rtfs.common.env.SystemConfiguration;

@Slf4j
public class AccessClientLocalConfiguration extends SystemConfiguration implements AccessClientConfigProvider {

    public AccessClientLocalConfiguration(SysConfig sysConfig) {
        super(sysConfig);
    }

    @Override
    public Duration getSocketTimeout() {
        // Values are whole seconds, with 45 seconds used when the key is absent.
        return Duration.ofSeconds(getIntOrDefault(ConstantValues.ACCESS_CLIENT_SOCKET_TIMEOUT_SECS, 45));
    }

    @Override
    public Duration getConnectionTimeout() {
        return Duration.ofSeconds(getIntOrDefault(ConstantValues.ACCESS_CLIENT_CONNECTION_TIMEOUT_SECS, 5));
    }

    @Override
    public int getMaxJoinRetries() {
        return getIntOrDefault(ConstantValues.ACCESS_CLIENT_MAX_JOIN_RETRIES, 100);
    }

    @Override
    public Duration getWaitJoinDuration() {
        // Unlike the timeouts, this setting is in milliseconds, with a default of 1000.
        return Duration.ofMillis(getIntOrDefault(ConstantValues.ACCESS_CLIENT_WAIT_JOIN_MILLIS, 1000));
    }

    @Override
    public String getNodeId() {
        return getValue(ConstantValues.SHARED_NODE_ID);
    }

    @Override
    public String getRouterUrl() {
        return sysConfig.helper().getRouterUrl();
    }

    @Override
    public String getAccessJoinKey() {
        // Fails with IllegalArgumentException when the system configuration holds no join key.
        return sysConfig.helper()
                .getJoinKey()
                .orElseThrow(() -> new IllegalArgumentException("Join key is unavailable"));
    }

    @Override
    public String getAccessUrl() {
        String url = sysConfig.get("shared.jfrogUrl", StringUtils.EMPTY);
        // An empty or absent base URL skips to the router fallback. Otherwise exactly one slash
        // ends up before access: a base of x/ and a base of x both give x/access.
        if (!StringUtils.isEmpty(url)) {
            if (url.endsWith("/")) {
                url = url + "access";
            } else {
                url = url + "/access";
            }
            log.debug("Resolved Access URL from {}: {}", "shared.jfrogUrl", url);
            return url;
        }

        // Default Access URL, based on router URL.
        url = String.format("%s/access", getRouterUrl());
        log.debug("Using default Access URL: {}", url);
        return url;
    }

    @Override
    public Duration getCacheExpiration() {
        // Whole minutes, 5 by default. The bridge uses this as the token lifetime and half of it
        // as the cache eviction time.
        return Duration.ofMinutes(getIntOrDefault(ConstantValues.ACCESS_CLIENT_TOKEN_CACHE_EXPIRATION, 5));
    }

}
