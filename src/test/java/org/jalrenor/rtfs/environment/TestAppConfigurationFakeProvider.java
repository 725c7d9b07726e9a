/*
 * Test subclass of AppConfigurationProvider that builds its file-system layout and system config
 * from a per-JVM home directory. It can skip data-source setup, and it reads the database driver,
 * URL, user and password from rtfs.database.* keys through getValue.
 */
package org.jalrenor.rtfs.environment;

import jakarta.annotation.PreDestroy;

import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.utils.JVMUniqueHomeDir;

@Slf4j
public class TestAppConfigurationFakeProvider extends AppConfigurationProvider {

    private final AppFileSystemLayout appFileSystemLayout;

    private final boolean initDataSource;

    public TestAppConfigurationFakeProvider(final boolean initDataSource) throws ArtifactoryFederationException {
        this.initDataSource = initDataSource;
        final Path homeDir = Path.of(JVMUniqueHomeDir.getHomeDir());
        this.appFileSystemLayout = new AppFileSystemLayout(homeDir);
        // Assigns the inherited sysConfig from the same home directory as the layout, so both use
        // one directory tree.
        sysConfig = AppConfigurationInitializer.initSysconfig(homeDir);
    }

    @Override
    void initDataSource() throws ArtifactoryFederationException {
        // With false, data-source setup is skipped entirely, for tests that run without a
        // database.
        if(initDataSource) super.initDataSource();
    }

    @PreDestroy
    public void destroy() {
    }

    public AppFileSystemLayout getAppFileSystemLayout() {
        return appFileSystemLayout;
    }

    @Override
    public String getDbDriver() {
        return getValue("rtfs.database.driver");
    }

    @Override
    public String getDbUrl() {
        return getValue("rtfs.database.url");
    }

    @Override
    public String getDbUser() {
        return getValue("rtfs.database.username");
    }

    @Override
    public String getDbPass() {
        return getValue("rtfs.database.password");
    }
}
