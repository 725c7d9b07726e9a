/*
 * Builds the SysConfig for a home directory, seeded with default gRPC (7985) and HTTP (8085) ports
 * plus a freshly generated node id, and turns any runtime failure into an
 * ArtifactoryFederationException.
 */
package org.jalrenor.rtfs.environment;

import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

@Slf4j
@UtilityClass
public class AppConfigurationInitializer {

    /**
     * Map.ofEntries gives an immutable map, so it is copied into a HashMap before the node id is
     * added.
     */
    private static final Map<String, String> DEFAULT_CONFIGURATION = Map.ofEntries(
        Map.entry("rtfs.grpc.port", String.valueOf(7985)),
        Map.entry("rtfs.http.port", String.valueOf(8085))
    );

    static SysConfig initSysconfig(Path homeDir) throws ArtifactoryFederationException {
        return buildSysConfig(homeDir);
    }

    private static SysConfig buildSysConfig(Path homeDir) throws ArtifactoryFederationException {
        Map<String, String> defaults = new HashMap<>(DEFAULT_CONFIGURATION);
        try {
            // A new random UUID is generated on every call and is only passed to the builder as a
            // default.
            defaults.put("shared.node.id", UUID.randomUUID().toString());
            return new SysConfig.Builder()
                .withHome(homeDir.toAbsolutePath().toString())
                .withDefaults(defaults)
                .build();
        } catch (RuntimeException e) {
            String message = String.format("Unable to setup sys-config for home dir %s", homeDir.toFile());
            throw new ArtifactoryFederationException(message, "Unable to setup sys-config", e);
        }
    }
}
