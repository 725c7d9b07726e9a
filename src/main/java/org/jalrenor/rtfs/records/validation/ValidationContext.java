package org.jalrenor.rtfs.records.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base context for validation operations containing common parameters
 */
public record ValidationContext(
        String sourceRepoKey,
        String remoteUrl,
        Map<String, List<String>> inconsistencyMessages
) {
    /**
     * Adds an inconsistency message to the tracking map
     */
    public void addInconsistency(String message) {
        // Groups messages per source repo key and creates the list on first use; the map must be
        // mutable.
        inconsistencyMessages.computeIfAbsent(sourceRepoKey, k -> new ArrayList<>()).add(message);
    }
}
