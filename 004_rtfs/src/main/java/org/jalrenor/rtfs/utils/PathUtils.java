package org.jalrenor.rtfs.utils;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.exceptions.readiness.RtfsConnectionException;
import org.jalrenor.rtfs.logic.network.HttpClient;
import org.jalrenor.rtfs.logic.network.RtfsBridgeImpl;

@Slf4j
@UtilityClass
public class PathUtils {

    /**
     * Determines whether the RTFS context path is available and returns the full RTFS URL.
     * <p>
     * The method:
     * 1. Constructs both modern ({@code /rtfs}) and legacy ({@code /artifactory/service/rtfs}) paths
     * 2. Validates the modern path by calling its ping endpoint
     * 3. If only the legacy path responds, fails, since migration requires the modern path
     *
     * @param platformUrl the base platform URL
     * @param httpClient the HTTP client to use for path validation
     * @return the full RTFS URL of the modern path
     * @throws RtfsConnectionException if the modern path is not accessible
     */
    @SneakyThrows
    public static String getContextPath(String platformUrl, HttpClient httpClient) {
        String parsedPlatformUrl = parsePlatformUrl(platformUrl);

        // Construct both paths explicitly
        String modernPath = parsedPlatformUrl + "/rtfs";
        // The legacy path is only probed to produce a clearer error; it is never returned.
        String legacyPath = parsedPlatformUrl + "/artifactory/service/rtfs";

        log.info("Detecting RTFS context path...");

        // Use the modern path if available
        if (isPathAccessible(httpClient, modernPath)) {
            log.info("Using RTFS context path: {}", modernPath);
            return modernPath;
        }

        log.warn("Modern RTFS path is not accessible: {}", modernPath);

        // Check if legacy path is available but inform user that modern is required
        if (isPathAccessible(httpClient, legacyPath)) {
            String errorMessage = ("Legacy RTFS path is available but modern path is required. " +
                    "Modern path (%s) is not accessible, but legacy path (%s) is available. " +
                    "Migration requires the modern RTFS context path.")
                            .formatted(modernPath, legacyPath);
            log.error(errorMessage);
            // Fails even though RTFS answers on the legacy path.
            throw new RtfsConnectionException(errorMessage);
        }

        // Neither path is accessible
        String errorMessage = "RTFS could not be detected at either: %s or %s"
                .formatted(modernPath, legacyPath);
        log.error(errorMessage);
        log.error("Make sure the RTFS service is running and the provided platform URL is correct.");
        throw new RtfsConnectionException(errorMessage);
    }

    /**
     * Validates if an RTFS path is accessible by calling its ping endpoint.
     *
     * @param httpClient the HTTP client to use
     * @param rtfsUrl    the full RTFS URL to validate
     * @return true if the path is accessible, false otherwise
     */
    private static boolean isPathAccessible(HttpClient httpClient, String rtfsUrl) {
        try {
            // Any exception from building the bridge or pinging counts as inaccessible. The cause
            // is logged only at debug level.
            var testBridge = new RtfsBridgeImpl(httpClient, rtfsUrl);
            testBridge.pingRTFS();
            return true;
        } catch (Exception e) {
            log.debug("RTFS path {} is not accessible: {}", rtfsUrl, e.getMessage());
            return false;
        }
    }

    /**
     * Removes a trailing slash and then a trailing /artifactory segment from the platform URL, if present.
     */
    public static String parsePlatformUrl(String platformUrl) {
        // Only one trailing slash is removed, and it is stripped before the "/artifactory" check
        // so "…/artifactory/" is handled too. A null URL throws NullPointerException.
        if (platformUrl.endsWith("/")) {
            platformUrl = platformUrl.substring(0, platformUrl.length() - 1);
        }
        if (platformUrl.endsWith("/artifactory")) {
            platformUrl = platformUrl.substring(0, platformUrl.length() - "/artifactory".length());
        }
        return platformUrl;
    }

}
