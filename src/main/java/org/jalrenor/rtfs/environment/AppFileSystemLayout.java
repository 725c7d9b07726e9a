/*
 * Resolves the service's home, log, etc, work and data directories through the sys-config layout
 * for the "rtfs" service, returning absolute paths, and creates the log, etc and data directories
 * on demand.
 */
package org.jalrenor.rtfs.environment;

import com.jalrenor.sysconf.SysLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * File system layout of the application.
 *
 */

public class AppFileSystemLayout {

    private final SysLayout sysLayout;

    AppFileSystemLayout(Path homeDir) {
        Objects.requireNonNull(homeDir, "Home directory must be provided");
        this.sysLayout = new SysLayout(homeDir.toFile(), "rtfs");
    }

    public void createDirectoriesIfNeeded() {
        try {
            // createDirectories does nothing for directories that already exist, so repeated calls
            // are harmless; an IOException becomes an unchecked IllegalStateException.
            Files.createDirectories(getLogDir());
            Files.createDirectories(getEtc());
            Files.createDirectories(getDataDir());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create HOME directory structure", e);
        }
    }

    public Path getLogDir() {
        return sysLayout.getProductLog().toPath().toAbsolutePath();
    }

    public Path getLogbackXml() {
        return getEtc().resolve("logback.xml");
    }

    public Path getHomeDir() {
        return sysLayout.getHomeDir().toPath().toAbsolutePath();
    }

    public Path getEtc() {
        return sysLayout.getServiceEtc().toPath().toAbsolutePath();
    }

    public Path getWorkDir() {
        return sysLayout.getServiceWork().toPath().toAbsolutePath();
    }

    public Path getDataDir() {
        return sysLayout.getServiceData().toPath().toAbsolutePath();
    }

    public Path getSystemYaml() {
        // Unlike the other getters, this path is not made absolute, and it sits under the product
        // etc rather than the service etc.
        return sysLayout.getProductEtc().toPath().resolve("system.yaml");
    }
}
