package org.jalrenor.rtfs.utils;

import static lombok.AccessLevel.PRIVATE;

import java.io.InputStream;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor(access = PRIVATE)
public class VersionUtils {
    private static final String UNKNOWN_VERSION = "unknown";
    /**
     * volatile so the unlocked first check in getVersion sees a fully published value.
     */
    private static volatile String cachedVersion = null;

    /**
     * Gets the current version of the JAR.
     * The version is determined programmatically and cached for performance.
     *
     * @return The version string, or "unknown" if it cannot be determined
     */
    public static String getVersion() {
        if (cachedVersion != null) {
            return cachedVersion;
        }

        // Double-checked locking means determineVersion runs at most once. "unknown" is cached
        // too, so a failed lookup is never retried.
        synchronized (VersionUtils.class) {
            if (cachedVersion != null) {
                return cachedVersion;
            }

            cachedVersion = determineVersion();
            return cachedVersion;
        }
    }

    /**
     * Determines the version of the JAR programmatically.
     *
     * @return The version string, or "unknown" if it cannot be determined
     */
    private static String determineVersion() {
        String version = getVersionFromProperties();
        // A file value of "unknown" is treated as missing; the result is the same constant either
        // way.
        if (version != null && !version.isEmpty() && !version.equals(UNKNOWN_VERSION)) {
            log.info("Version retrieved from properties file: {}", version);
            return version;
        }

        log.warn("Could not determine JAR version programmatically, returning '{}'", UNKNOWN_VERSION);
        return UNKNOWN_VERSION;
    }

    /**
     * Attempts to read the version from the version.properties file.
     *
     * @return The version string, or null if it cannot be determined
     */
    private static String getVersionFromProperties() {
        try (InputStream inputStream = VersionUtils.class.getClassLoader()
                .getResourceAsStream("version.properties")) {
            // A resource missing from the classpath gives null, not an exception.
            if (inputStream != null) {
                Properties props = new Properties();
                props.load(inputStream);
                String version = props.getProperty("version");
                // "version" takes precedence over "project.version" when both are set.
                if (version != null && !version.isEmpty()) {
                    return version;
                }
                // Also try the Maven project version as a fallback
                version = props.getProperty("project.version");
                if (version != null && !version.isEmpty()) {
                    return version;
                }
            }
        } catch (Exception e) {
            // Read and parse errors are swallowed, so the caller falls back to "unknown".
            log.debug("Failed to read version from properties file: {}", e.getMessage());
        }
        return null;
    }
}
