package org.jalrenor.rtfs.utils;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.exceptions.readiness.RtfsConnectionException;
import org.jalrenor.rtfs.logic.network.HttpClient;
import org.jalrenor.rtfs.logic.network.RtfsBridge;
import org.jalrenor.rtfs.logic.network.RtfsBridgeImpl;
import org.jalrenor.rtfs.records.HttpPaths;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class PathUtils {

    /**
     * Determines whether RTFS is accessible under the /artifactory/service/rtfs path or /rtfs path.
     * Tests both paths to determine which one is correct.
     *
     * @param platformUrl The platform URL (e.g., <a href="http://localhost:8082">...</a>, <a href="http://localhost:8082/artifactory">...</a>)
     * @param httpClient The HTTP client to use for the ping test
     * @return The correct RTFS URL path
     */
    @SneakyThrows
    public static String getContextPath(String platformUrl, HttpClient httpClient) {
        String parsedPlatformUrl = parsePlatformUrl(platformUrl);
        // The modern path is tried first, so if both paths answer, the modern one wins.
        String modernPath = parsedPlatformUrl + HttpPaths.ENABLE_RTFS;
        // Adds back the /artifactory segment that parsePlatformUrl stripped.
        String legacyPath = parsedPlatformUrl + "/artifactory/service/rtfs";

        log.info("Detecting RTFS context path...");

        // Test modern path first
        if (isPathAccessible(httpClient, modernPath)) {
            log.info("Using RTFS context path: {}", modernPath);
            return modernPath;
        }

        // If modern path fails, test legacy path
        log.info("Path not accessible, trying legacy path: {}", legacyPath);

        if (isPathAccessible(httpClient, legacyPath)) {
            log.info("Using legacy RTFS context path: {}", legacyPath);
            return legacyPath;
        }

        // If both paths fail, throw an exception
        String errorMessage = "RTFS could not be detected at either: %s or %s".formatted(modernPath, legacyPath);
        log.error(errorMessage);
        log.error("Make sure the RTFS service is running and the provided platform URL is correct.");
        // @SneakyThrows lets this leave without a throws declaration.
        throw new RtfsConnectionException(errorMessage);
    }

    /**
     * Tests if a specific path is accessible by making a ping request.
     *
     * @param httpClient The HTTP client to use
     * @param rtfsUrl The RTFS URL to test
     * @return true if the path is accessible, false otherwise
     */
    private static boolean isPathAccessible(HttpClient httpClient, String rtfsUrl) {
        try {
            RtfsBridge rtfsBridge = new RtfsBridgeImpl(httpClient, rtfsUrl);
            // Any exception counts as not accessible, and its cause is logged only at debug level.
            rtfsBridge.pingRTFS();
            return true;
        } catch (Exception e) {
            log.debug("RTFS path {} is not accessible: {}", rtfsUrl, e.getMessage());
            return false;
        }
    }


    /**
     * Parses a potentially malformed platform URL. Will trim and clean paths such as
     * '<a href="http://localhost:8082/">...</a>' or '<a href="http://localhost:8082/artifactory">...</a>'
     *
     * @param platformUrl The platform URL (e.g., <a href="http://localhost:8082/artifactory">...</a>)
     * @return The cleaned up platform URL
     */
    public static String parsePlatformUrl(String platformUrl) {
        String parsedUrl = platformUrl;
        if (platformUrl.endsWith("/")) {
            parsedUrl = platformUrl.substring(0, platformUrl.length() - 1);
        }
        // Case-sensitive suffix match, checked after the slash strip; "/Artifactory" is kept.
        if (parsedUrl.endsWith("/artifactory")) {
            parsedUrl = parsedUrl.substring(0, parsedUrl.length() - "/artifactory".length());
        }
        return parsedUrl;
    }
}
