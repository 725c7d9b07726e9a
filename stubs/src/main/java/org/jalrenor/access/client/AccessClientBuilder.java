/*
 * Stand-in for the maker's Access client library: builds an AccessClient. The stand-in's Access
 * runs in process, so the connection settings are accepted and not used, and create() makes no
 * network call.
 */
package org.jalrenor.access.client;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.common.opentracing.TraceIdExtractor;

@Slf4j
public class AccessClientBuilder {

    private ServiceId serviceId;
    private String serverUrl;
    private int startupPingRetries;

    public static AccessClientBuilder newBuilder() {
        return new AccessClientBuilder();
    }

    public AccessClientBuilder serviceId(ServiceId serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public AccessClientBuilder serverUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public AccessClientBuilder grpcUrl(String grpcUrl) {
        return this;
    }

    public AccessClientBuilder traceIdExtractor(TraceIdExtractor traceIdExtractor) {
        return this;
    }

    public AccessClientBuilder platformConfigCacheSize(long size) {
        return this;
    }

    public AccessClientBuilder connectionTimeout(int millis) {
        return this;
    }

    public AccessClientBuilder socketTimeout(int millis) {
        return this;
    }

    public AccessClientBuilder startupPingRetries(int retries) {
        this.startupPingRetries = retries;
        return this;
    }

    public AccessClientBuilder serverInfo(ServerInfo serverInfo) {
        return this;
    }

    public AccessClient create() {
        if (serviceId == null) {
            throw new IllegalStateException("An Access client needs a service id");
        }
        log.info("Access stand-in for {} (in process, in place of {})", serviceId, serverUrl);
        return new AccessClient(serviceId, startupPingRetries);
    }
}
