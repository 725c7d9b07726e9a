/*
 * Exposes the service's settings from sys-config: ports, URLs, database and runtime flags, and the
 * version and revision read from build properties. Construction builds the sys-config and the
 * file-system layout and logs startup. The container then calls init, which creates the home
 * directories, logs startup again and opens the pooled data source, creating the schema when it is
 * absent. close releases that pool on shutdown. Getters without their own fallback delegate to
 * getValue from the base configuration.
 */
package org.jalrenor.rtfs.environment;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.sysconf.SysConfig;

import jakarta.annotation.PreDestroy;

import java.nio.file.Path;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.env.SystemConfiguration;
import org.jalrenor.rtfs.common.rtfs.ArtifactoryFederationVersion;
import org.jalrenor.rtfs.db.AppDbProperties;
import org.jalrenor.rtfs.db.FederatedDataSource;

/**
 * Application configuration provider, which takes its values from system.yaml file.
 *
 */
@Slf4j
public class AppConfigurationProvider extends SystemConfiguration implements BaseConfiguration, ArtifactoryFederationVersion {

    private final AppVersion appVersion;

    @Getter
    private final AppFileSystemLayout appFileSystemLayout;

    @Getter
    @Setter
    private FederatedDataSource dataSource;

    @VisibleForTesting
    AppConfigurationProvider(SysConfig sysConfig) throws ArtifactoryFederationException {
        super(sysConfig);
        Path homeDir = getHomeDir();
        this.appFileSystemLayout = new AppFileSystemLayout(homeDir);
        // Fails with ArtifactoryFederationException if the build properties resource cannot be
        // read.
        this.appVersion = AppVersion.initVersion();

        logStartup();
    }

    public AppConfigurationProvider() throws ArtifactoryFederationException {
        // getHomeDir runs here before the instance exists, so it must be a static method of the
        // base class; its directory seeds the sys-config builder.
        this(AppConfigurationInitializer.initSysconfig(getHomeDir()));
    }

    private void logStartup() {
        String deploymentType = isSaas() ? "SaaS" : "OnPrem";
        log.info("{} ({}) service initialization started. Version: {} Revision: {} Deployment Type: {} PID: {} Home: {}",
            getServiceName(), getServiceIDPrefix(), getVersion(), getRevision(), deploymentType, getPid(), SysConfig.detectAbsoluteHomeDir());
    }

    @VisibleForTesting
    String getPid() {
        try {
            // ProcessHandle may throw UnsupportedOperationException where PIDs are not supported;
            // startup logging then shows "Unknown PID" instead of failing.
            return String.valueOf(ProcessHandle.current().pid());
        } catch (UnsupportedOperationException e) {
            log.warn(e.getMessage(), e);
            return "Unknown PID";
        }
    }

    @PostConstruct
    void init() throws ArtifactoryFederationException {
        // Directories are created first so the data and log paths exist before initDataSource
        // hands them to the DB properties.
        appFileSystemLayout.createDirectoriesIfNeeded();
        logStartup();
        initDataSource();
    }

    @VisibleForTesting
    void initDataSource() throws ArtifactoryFederationException {
        try {
            AppDbProperties dbProperties = new AppDbProperties(sysConfig, appFileSystemLayout);
            // The field is assigned before schema creation, so if schema setup fails the pool is
            // still held and close can release it.
            dataSource = DBConfigurationInitializer.initDataSource(dbProperties);
            DBConfigurationInitializer.initSchemasIfNeeded(dataSource, dbProperties.getDbType());
        } catch (RuntimeException e) {
            // A runtime failure from either step is reported with the database-not-configured
            // message, whatever its actual cause.
            throw new ArtifactoryFederationException("For RTFS to start you must configure a database other than derby in the system.yaml",
                "No database configured in system yaml", e);
        }
    }

    @PreDestroy
    public void close() {
        // The null check covers shutdown before the pool was assigned; the closed check avoids
        // closing it twice.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    @Override
    public int getHttpPort() {
        // The fallback 8085 matches the sys-config default, so the port is 8085 whenever the key
        // is unset.
        return getIntOrDefault("rtfs.http.port", 8085);
    }

    public int getGrpcPort() {
        return getIntOrDefault("rtfs.grpc.port", 7985);
    }

    public String getVersion() {
        return appVersion.version();
    }

    public String getRevision() {
        return appVersion.revision();
    }

    /**
     * The address this service is reached at ("rtfs.baseUrl"), by default its own HTTP port here.
     */
    @Override
    public String getBaseUrl() {
        return sysConfig.get("rtfs.baseUrl", "http://localhost:" + getHttpPort());
    }

    /**
     * For example "/api/system/ping" gives "http://localhost:8085/rtfs/api/system/ping".
     */
    @Override
    public String getRtfsUrl(String path) {
        return getBaseUrl() + getContextPath() + path;
    }

    public Path getDataDir() {
        return appFileSystemLayout.getDataDir();
    }

    public String getDbType() {
        return getValue("rtfs.database.type");
    }


    public String getDbDriver() {
        return getValue("rtfs.database.driver");
    }

    public String getDbUrl() {
        return getValue("rtfs.database.url");
    }

    public String getDbUser() {
        return getValue("rtfs.database.username");
    }

    public String getDbPass() {
        return getValue("rtfs.database.password");
    }

    public String getArtifactoryUrl() {
        String url = sysConfig.get("shared.jfrogUrl", "http://localhost:8082");
        if (url.endsWith("/")) {
            url += "artifactory";
        } else {
            url += "/artifactory";
        }
        log.debug("Resolved Artifactory URL from {}: {}", "shared.jfrogUrl", url);
        return url;
    }

    public boolean isSaas() {
        return sysConfig.getBoolean("shared.runtime.isSaas", false);
    }

    @Override
    public boolean isMultitenantEnabled() {
        return sysConfig.getBoolean("rtfs.multitenant.enabled", false);
    }

    public boolean isRegisterToRouter() {
        // Unlike the other flags, this one defaults to true.
        return sysConfig.getBoolean("rtfs.register.to.router", true);
    }

    public String getNodeId() {
        // Seeded with a random UUID default when the sys-config is built.
        return getValue("shared.node.id");
    }
}
