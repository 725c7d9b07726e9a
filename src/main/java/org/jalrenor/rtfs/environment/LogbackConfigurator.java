package org.jalrenor.rtfs.environment;

import com.jalrenor.sysconf.SysConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jalrenor.common.logging.logback.servlet.LogbackConfigManager;
import org.jalrenor.common.logging.logback.servlet.LoggerConfigInfo;

/**
 * Reads logback.xml from the FS and configures logback.
 *
 */
@Slf4j
public class LogbackConfigurator {

    /**
     * Configures logback from the logback.xml file in the service's etc directory and starts a watchdog
     * that checks for changes in that file.
     * Also, writes a logback.xml to FS if it does not exist.
     *
     * @param defaultLogbackPath - default logback path copied to the service's etc, if it does not exist
     * @param contextId          - logging context id
     */
    public static void configureLogback(String contextId, String defaultLogbackPath) {
        // Resolved from the detected home dir, the same one AppLogDirPropertyDefiner uses for the
        // log dir.
        Path logbackConfigPath = new AppFileSystemLayout(SysConfig.detectAbsoluteHomeDir().toPath()).getLogbackXml();
        try {
            // An existing file is never overwritten, so local edits survive restarts.
            if (!logbackConfigPath.toFile().exists()) {
                writeDefaultLogbackConfToFileSystem(logbackConfigPath, defaultLogbackPath);
            }
            startWatching(contextId, logbackConfigPath.toString());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to setup logback configuration file.", e);
        }
    }

    static void startWatching(String contextId, String logbackConfigPath) {
        LoggerConfigInfo loggerConfigInfo = new LoggerConfigInfo(contextId, new File(logbackConfigPath));

        LogbackConfigManager logbackConfigManager = new LogbackConfigManager(loggerConfigInfo);
        logbackConfigManager.configureLogbackContext();
        // The observer is registered before the watchdog starts, so the first reload it detects is
        // already logged.
        logbackConfigManager.registerObserverForLogbackChange(() -> logConfigReload(logbackConfigPath));
        logbackConfigManager.startWatchDog(10L);
    }

    static void logConfigReload(String logbackConfigPath) {
        log.info("Reloaded logback config from: {}", logbackConfigPath);
    }

    static void writeDefaultLogbackConfToFileSystem(Path logbackConfPath, String defaultLogbackPath) throws IOException {
        try (InputStream inputStream = LogbackConfigurator.class.getResourceAsStream(defaultLogbackPath)) {
            // A missing bundled resource fails here with a clear message instead of a
            // NullPointerException later.
            if (inputStream == null) {
                throw new IllegalStateException("Failed to read default logback xml file.");
            }

            // The etc dir may not exist yet on first start.
            Files.createDirectories(logbackConfPath.getParent());
            byte[] logbackBytes = IOUtils.toByteArray(inputStream);
            // CREATE_NEW fails rather than overwriting if the file appeared after the existence
            // check.
            Files.write(logbackConfPath, logbackBytes, StandardOpenOption.CREATE_NEW);
        }
    }
}
