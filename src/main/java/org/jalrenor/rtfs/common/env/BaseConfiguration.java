/*
 * Declares the settings one service instance exposes: network ports, base and remote URLs, data
 * directory, database type, build version and revision, node identity and deployment-mode flags.
 */
package org.jalrenor.rtfs.common.env;

import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Path;

/**
 * Defaults fix the context path, service name and ID prefix; implementations supply every other
 * value.
 */
public interface BaseConfiguration {

    default String getContextPath() {
        return "/rtfs";
    }
    default String getServiceName() {
        return "rtfs";
    }
    default String getServiceIDPrefix() {
        return "jfrtfs";
    }

    String getBaseUrl();

    Path getDataDir();

    SysConfig getSysConfig();

    String getVersion();

    String getRevision();

    int getHttpPort();

    int getGrpcPort();

    String getDbType();

    String getArtifactoryUrl();

    /**
     * Unlike getBaseUrl, this builds a URL from the path given on each call; how that path is
     * joined is left to implementations.
     */
    String getRtfsUrl(String path);

    boolean isSaas();

    boolean isMultitenantEnabled();

    boolean isRegisterToRouter();

    String getNodeId();
}
