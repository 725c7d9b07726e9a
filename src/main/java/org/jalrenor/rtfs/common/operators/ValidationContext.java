package org.jalrenor.rtfs.common.operators;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata that each member platform gave in one validation run, per package type ("basic"
 * for the repos' base configuration) and platform URL.
 */
public class ValidationContext {
    private final Map<String, Map<String, String>> metadataPerTypeAndUrl = new HashMap<>();

    public void addMetadata(String packageType, String url, String metadata) {
        metadataPerTypeAndUrl.computeIfAbsent(packageType, type -> new HashMap<>()).put(url, metadata);
    }

    /**
     * Null when the platform gave none for the type.
     */
    public String getPackageMetadata(String packageType, String url) {
        return metadataPerTypeAndUrl.getOrDefault(packageType, Map.of()).get(url);
    }
}
