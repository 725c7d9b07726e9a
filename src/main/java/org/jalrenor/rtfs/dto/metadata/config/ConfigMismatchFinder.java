/*
 * Runs the base checks without changing the configuration. The inherited visitNode does nothing,
 * so findConflicts only collects conflicts per member, using no previous config, and returns the
 * conflictsPerMember map itself. The isVersionConflictsExist overloads run the version comparison
 * alone, after clearing both result fields. findConflicts does not clear conflictsPerMember before
 * its run, so conflicts from earlier runs on the same instance stay in the map.
 */
package org.jalrenor.rtfs.dto.metadata.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;

@Slf4j
public class ConfigMismatchFinder extends ConfigMismatchBase {
    /**
     * Resets both result fields, then compares versions across the targets plus the source, which
     * is placed last.
     */
    boolean isVersionConflictsExist(JsonNode sourceMetadata, ImmutableCollection<JsonNode> targetMetadata) {
        messages = new ArrayList<>();
        conflictsPerMember = new HashMap<>();
        List<JsonNode> allMetadataFiles = new ArrayList<>(targetMetadata);
        allMetadataFiles.add(sourceMetadata);
        return isVersionConflictsExist(allMetadataFiles);
    }

    /**
     * Returns false without parsing when there are no targets, even if sourceMetadata is null;
     * with targets present a null source is an error.
     */
    public boolean isVersionConflictsExist(String sourceMetadata, ImmutableCollection<JsonNode> targetMetadata) throws ConfigMismatchException {
        if (targetMetadata == null || targetMetadata.isEmpty()) {
            log.debug("Target metadata not found, skipping conflict resolution...");
            return false;
        }
        if (sourceMetadata == null) {
            throw new ConfigMismatchException("Source instance configuration metadata can't be null");
        }
        JsonNode sourceMetadataRoot = JsonUtils.getInstance().readTree(sourceMetadata);
        return isVersionConflictsExist(sourceMetadataRoot, targetMetadata);
    }

    public Map<String, Collection<Conflict>> findConflicts(String objectToJson, String sourceMetadata, Map<String, JsonNode> targetMetadata)
            throws ConfigMismatchException {
        traverseConfigs(objectToJson, null, sourceMetadata, targetMetadata != null ? ImmutableMap.copyOf(targetMetadata) : null);
        return conflictsPerMember;
    }
}
