/*
 * Stand-in for the maker's Access client library, with the Access server in process: tokens are
 * signed and checked here with the join key given at join, and platform config is kept in a file
 * under the service's home.
 * There is no root certificate and no router.
 */
package org.jalrenor.access.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.function.Supplier;

import org.jalrenor.access.client.cert.CertClient;
import org.jalrenor.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jalrenor.access.client.platformconfig.InMemoryPlatformConfigClient;
import org.jalrenor.access.client.registry.RegistryClient;
import org.jalrenor.access.client.system.SystemClient;
import org.jalrenor.access.client.token.TokenClient;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.router.RouterGrpcClient;

public class AccessClient {

    private final ServiceId serviceId;
    private final int startupPingRetries;
    private final TokenClient tokenClient;
    private final GrpcPlatformConfigClient platformConfigs = new InMemoryPlatformConfigClient(platformConfigStore());
    private volatile String joinKey;

    AccessClient(ServiceId serviceId, int startupPingRetries) {
        this.serviceId = serviceId;
        this.startupPingRetries = startupPingRetries;
        this.tokenClient = new TokenClient(serviceId, () -> joinKey);
    }

    /**
     * The Access server keeps platform config under the home of the service it serves
     * (jf.product.home); without a home it is kept in memory.
     */
    private static Path platformConfigStore() {
        String home = System.getProperty("jf.product.home");
        return home == null ? null : Path.of(home, "var", "data", "access", "platform-config.json");
    }

    public TokenClient token() {
        return tokenClient;
    }

    public GrpcPlatformConfigClient cachedGrpcPlatformConfigs() {
        return platformConfigs;
    }

    /** The stand-in checks no credentials, so the client stays as it is. */
    public AccessClient useAuth(AccessAuth accessAuth) {
        return this;
    }

    public AccessClient useAuth(AccessAuth accessAuth, Supplier<AccessAuth> onUnauthorized) {
        return this;
    }

    /** Joining hands the client the join key, which then signs and checks its tokens. */
    public RegistryClient registry() {
        return key -> {
            if (key == null || key.isBlank()) {
                throw new AccessClientHttpException("Join refused: no join key");
            }
            joinKey = key;
            return JsonNodeFactory.instance.objectNode().put("serviceId", serviceId.getFormattedName());
        };
    }

    public SystemClient system() {
        return () -> startupPingRetries;
    }

    /** Access runs in process, so it always answers. */
    public void ping() {
    }

    public CertClient cert() {
        return () -> {
            throw new UnsupportedOperationException("The Access stand-in signs with the join key and has no root certificate");
        };
    }

    public void updateRootCertificate(Certificate certificate) {
        throw new UnsupportedOperationException("The Access stand-in signs with the join key and has no root certificate");
    }

    public RouterGrpcClient router() {
        throw new UnsupportedOperationException("The Access stand-in has no router");
    }

    /** Nothing to release: no connection is held. */
    public void close() throws IOException {
    }
}
