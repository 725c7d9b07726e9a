/*
 * Checks a user configuration JSON against the configuration metadata of a source host and of each
 * target member, recording a message and a per-member Conflict for every key a member lacks and
 * every value it does not list, and rejecting metadata sets whose version numbers differ.
 * traverseConfigs is the entry point: it parses the JSON strings, runs the version check over all
 * metadata trees, then walks the source metadata down to its edge nodes. It maps each edge path to
 * a key in the config and asks every member whether that key and its value are accepted. Keys some
 * member rejects go to visitNode, a no-op here that subclasses override. Paths are strings that
 * start with '.' and are joined by '/', such as './info/configs/x', and results build up in the
 * shared messages and conflictsPerMember fields.
 */
package org.jalrenor.rtfs.dto.metadata.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.JsonUtils;

/**
 * The logic involves the comparison of all members' JSON metadata and configuration to identify and report mismatches.
 * The process involves traversing the metadata, comparing it with the configuration uploaded by the user on the source host,
 * and types of possible conflicts are:
 * <ol>
 *   <li>Configuration value is not supported by some members</li>
 *   <li>Configuration field is missing</li>
 *   <li>Metadata version conflict</li>
 * </ol>
 * Metadata nodes with a "version" key are skipped while traversing the keys.
 */
@Slf4j
public abstract class ConfigMismatchBase {
    /**
     * Human-readable findings; traverseConfigs replaces this list at the start of each traversal,
     * then the version check and the key checks append to it.
     */
    protected Collection<String> messages = new ArrayList<>();
    /**
     * Conflicts keyed by the target member's map key, which messages call its url; each member's
     * list is created on its first conflict.
     */
    protected Map<String, Collection<Conflict>> conflictsPerMember = new HashMap<>();

    public Collection<String> getMessages() {
        return messages;
    }

    /**
     * Appends a text node's own text to the path; for objects and arrays textValue() is null, so
     * the path passes through unchanged, e.g. '.' stays '.' at the root.
     */
    protected String getNodePath(JsonNode node, String path) {
        return path.concat(node.textValue() == null ? "" : node.textValue());
    }

    /**
     * Returns true only when no member lacks the key without a matching default and every member
     * that lists 'values' accepts each element of keyValue; every failure is recorded before
     * returning, so one call can add several messages and conflicts.
     */
    private boolean isKeySupportedByAllOtherMembers(
            JsonNode keyValue,
            String fullPath,
            JsonNode sourceMetadata,
            Map<String, JsonNode> targetConfigMetadata) throws ConfigMismatchException {
        boolean keyMissing = false;
        boolean valueNotSupported = false;

        for (Map.Entry<String, JsonNode> memberMetadata : targetConfigMetadata.entrySet()) {
            String url = memberMetadata.getKey();
            Optional<Map.Entry<String, JsonNode>> configValue = findKeyValue(memberMetadata.getValue(), fullPath);
            // A member without the key passes if the config still holds the source metadata's
            // default for that path, compared by text for scalars and by structural equality for
            // objects and arrays.
            if (configValue.isEmpty()) {
                Optional<JsonNode> defaultValue = getConfigDefaultValue(sourceMetadata, fullPath);
                if (defaultValue.isEmpty()) {
                    throw new ConfigMismatchException(
                            "Key '" + findKeyNameFromPath(fullPath) + "' must have 'defaultValue(s)'");
                }
                // Don't add the error/warning message if source config has default value
                if (keyValue.isValueNode()
                        ? keyValue.asText().equals(defaultValue.get().asText())
                        : keyValue.equals(defaultValue.get())) {
                    continue;
                }
                String reason = String.format("Configuration key '%s' is missing in target metadata of '%s'",
                    extractKeyName(fullPath), url);
                messages.add(reason);
                conflictsPerMember.computeIfAbsent(url, c -> new ArrayList<>())
                    .add(new Conflict(extractKeyName(fullPath), "Configuration field is missing"));
                keyMissing = true;
                continue;
            }
            // 'values' lists what this member accepts for the key; when it is absent the key is
            // taken as unrestricted.
            JsonNode valuesNode = configValue.get().getValue().get("values");
            if (valuesNode == null) { // Key has no supported Values
                continue;
            }
            if (!valuesNode.isArray()) {
                throw new ConfigMismatchException(
                        String.format("Configuration key '%s' values must be an array", extractKeyName(fullPath))
                );
            }
            // Split the value (single or array) into its plain elements
            String[] actualValues = keyValue.toString()
                    .replace("[", "")
                    .replace("]", "")
                    .replace("\\", "")
                    .replace("\"", "")
                    .split(",");
            // The splitting above turns ["a","b"] into a and b, and a text node "x" into x; each
            // piece must match an entry of values ignoring case, e.g. FAST matches "fast".
            for (String actualValue : actualValues) {
                JsonNode matchingValue = findArrayValue(actualValue, (ArrayNode) valuesNode);
                if (matchingValue == null) {
                    valueNotSupported = true;
                    messages.add(String.format("Value '%s' of configuration key '%s' is not supported in metadata of '%s'",
                        actualValue, extractKeyName(fullPath), url));
                    conflictsPerMember.computeIfAbsent(url, c -> new ArrayList<>())
                        .add(new Conflict(extractKeyName(fullPath),
                            String.format("Value '%s' is missing in configuration field", actualValue)));
                }
            }
        }
        // False if any member reported a missing key or an unsupported value, even when other
        // members accepted it.
        return !keyMissing && !valueNotSupported;
    }

    /**
     * Trims a path to its last segment and then to the part after its last dot, e.g.
     * './info/configs/net.port' gives 'port'; a path without '/' just loses its first character
     * before the dot step.
     */
    private String extractKeyName(String fullKeyPath) {
        String keyName = fullKeyPath.substring(1);
        if (fullKeyPath.contains("/")) {
            // The pattern matches only the last '/', because the lookahead rejects any slash that
            // has another slash after it, so parts[0] is the text before it and parts[1] the text
            // after it.
            String[] parts = fullKeyPath.split("/(?!.*/)");
            keyName = parts[1];
        }
        int i = keyName.lastIndexOf(".");
        if (i > -1) {
            keyName = keyName.substring(i + 1);
        }
        return keyName;
    }

    @Nullable
    private JsonNode findArrayValue(String keyValue, ArrayNode values) {
        for (JsonNode node : values) {
            if (node.asText().equalsIgnoreCase(keyValue)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Looks the key up in the given metadata tree and returns its 'defaultValue', falling back to
     * 'defaultValues'; empty when the key is absent or has neither default.
     */
    protected Optional<JsonNode> getConfigDefaultValue(@Nonnull JsonNode root, String keyPath) {
        Optional<Map.Entry<String, JsonNode>> value = findKeyValue(root, keyPath);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        JsonNode jsonNode = value.get().getValue();
        if (jsonNode.has("defaultValue")) {
            return Optional.of(jsonNode.get("defaultValue"));
        }
        if (jsonNode.has("defaultValues")) {
            return Optional.of(jsonNode.get("defaultValues"));
        }
        return Optional.empty();
    }

    /**
     * Unlike extractKeyName this keeps dots, so './a/net.port' gives 'net.port'; used in exception
     * and resolver messages.
     */
    protected String findKeyNameFromPath(String fullKeyPath) {
        if (fullKeyPath.contains("/")) {
            String[] parts = fullKeyPath.split("/(?!.*/)");
            return parts[1];
        }
        return fullKeyPath;
    }

    /**
     * Should be written to call with a simple key name (no '.'s and '/'s),
     * or with fullKeyPath be exact path to the target key name in JSON.
     */
    protected Optional<Map.Entry<String, JsonNode>> findKeyValue(JsonNode root, String fullKeyPath) {
        // Splits at the last '/' into a parent path and a key name, e.g. './info/configs/x' gives
        // './info/configs' and 'x'; a name without '/' gets the parent path '.' and so is matched
        // only at the root level.
        if (fullKeyPath == null) {
            return Optional.empty();
        }
        String keyPath;
        String keyName;
        if (fullKeyPath.contains("/")) {
            String[] parts = fullKeyPath.split("/(?!.*/)");
            keyPath = parts[0];
            keyName = parts[1];
        } else {
            keyPath = ".";
            keyName = fullKeyPath;
        }
        return findKeyValueRecursive(root, ".", keyPath, keyName);
    }

    /**
     * Depth-first search that returns the first field named keyName (ignoring case) whose parent
     * path equals keyPath (ignoring case); array elements share their array's path, and child
     * paths grow by '/' plus the field name.
     */
    private Optional<Map.Entry<String, JsonNode>> findKeyValueRecursive(
            JsonNode node,
            String path,
            final String keyPath,
            final String keyName
    ) {
        String currentPath = getNodePath(node, path);
        // Array elements are searched in order and the first hit wins; an array has no fields, so
        // the loop below does nothing for it.
        if (node.isArray()) {
            for (JsonNode n : node) {
                Optional<Map.Entry<String, JsonNode>> value = findKeyValueRecursive(n, currentPath, keyPath, keyName);
                if (value.isPresent()) {
                    return value;
                }
            }
        }
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (currentPath.equalsIgnoreCase(keyPath) && field.getKey().equalsIgnoreCase(keyName)) {
                return Optional.of(field);
            }
            // Only containers are searched deeper, as a scalar field cannot hold the key.
            if (!field.getValue().isValueNode()) {
                Optional<Map.Entry<String, JsonNode>> keyValue
                        = findKeyValueRecursive(field.getValue(), currentPath.concat("/").concat(field.getKey()), keyPath, keyName);
                if (keyValue.isPresent()) {
                    return keyValue;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Hook called for each config entry that some member rejects, with the config path, the
     * metadata path, the source metadata and the previous config, which may be null; it does
     * nothing here, so the base traversal only records findings.
     */
    protected void visitNode(
            Map.Entry<String, JsonNode> node,
            String fullPath,
            String metadataFullPath,
            JsonNode sourceConfigMetadata,
            JsonNode prevConfig
    ) throws ConfigMismatchException {}

    /**
     * Parses the inputs and runs the full check; prevConfig is parsed only when not blank. Returns
     * the parsed config tree whose entries were passed to visitNode, so values a subclass sets on
     * them show up in the result; with no target metadata nothing is checked and the config comes
     * back as read.
     */
    JsonNode traverseConfigs(
            String repoConfig,
            String prevConfig,
            String sourceMetadata,
            ImmutableMap<String, JsonNode> targetMetadata
    ) throws ConfigMismatchException {
        validateProvidedInfo(repoConfig, sourceMetadata);
        JsonNode repoConfigRoot = JsonUtils.getInstance().readTree(repoConfig);
        JsonNode sourceMetadataRoot = JsonUtils.getInstance().readTree(sourceMetadata);
        JsonNode prevConfigRoot = null;
        if (StringUtils.isNoneBlank(prevConfig)) {
            prevConfigRoot = JsonUtils.getInstance().readTree(prevConfig);
        }
        if (targetMetadata == null || CollectionUtils.isEmpty(targetMetadata.entrySet())) {
            log.debug("Target metadata not found, skipping conflict resolution...");
        } else {
            traverseConfigs(targetMetadata, repoConfigRoot, sourceMetadataRoot, prevConfigRoot);
        }
        return repoConfigRoot;
    }

    private void validateProvidedInfo(String repoConfig, String sourceMetadata) throws ConfigMismatchException {
        if (repoConfig == null) {
            throw new ConfigMismatchException("Config can't be null");
        }
        if (sourceMetadata == null) {
            throw new ConfigMismatchException("Source instance configuration metadata can't be null");
        }
    }

    /**
     * Resets messages, then checks versions across every target tree plus the source tree, added
     * last, before walking any key; a version conflict ends the run before keys are compared.
     */
    private void traverseConfigs(
            ImmutableMap<String, JsonNode> targetMetadata,
            JsonNode repoConfigRoot,
            JsonNode sourceMetadataRoot,
            JsonNode prevConfigRoot
    ) throws ConfigMismatchException {
        messages = new ArrayList<>();
        List<JsonNode> allMetadataFiles = new ArrayList<>(targetMetadata.values());
        allMetadataFiles.add(sourceMetadataRoot);
        assertNoVersionConflicts(allMetadataFiles);
        // Checked exceptions cannot leave the forEachRemaining lambda in traverseMetadataKeys, so
        // they travel wrapped in ConfigMismatchRuntimeException and are turned back into
        // ConfigMismatchException here.
        try {
            traverseMetadataKeys(sourceMetadataRoot, repoConfigRoot, ".", prevConfigRoot, sourceMetadataRoot, targetMetadata);
        } catch (ConfigMismatchRuntimeException e) {
            log.error("Exception during config negotiation due to: {}", e.getMessage());
            throw new ConfigMismatchException(e.getMessage());
        }
    }

    /**
     * Recursively traverse through source instance metadata to extract all the keys with corresponding key path.
     *
     * @param metadataCurrentNode Current traverse node
     * @param metadataPath        Full path of current traverse position
     * @param prevConfigRoot      Previous config, may be null
     */
    private void traverseMetadataKeys(
            JsonNode metadataCurrentNode,
            JsonNode configRoot, String metadataPath,
            JsonNode prevConfigRoot,
            JsonNode sourceMetadata,
            ImmutableMap<String, JsonNode> targetConfigMetadata
    ) {
        // Starting from '.', each field's path is its parent path plus '/' and its key, e.g.
        // './info/configs/port'.
        String currentPath = getNodePath(metadataCurrentNode, metadataPath);
        metadataCurrentNode.fields().forEachRemaining(metadataNode -> {
            String fullMetadataPath = currentPath.concat("/").concat(metadataNode.getKey());
            // Edge nodes describe one config key; other fields are recursed into, and scalar
            // fields recurse harmlessly because they have no fields.
            if (isMetadataEdgeNode(metadataNode)) {
                if (metadataNode.getKey().equalsIgnoreCase("version")
                    && !fullMetadataPath.endsWith("/info")) {
                    // ignore "/version" nodes
                    return;
                }
                Map.Entry<String, Map.Entry<String, JsonNode>> result = findKeyValueByMetadataPath(fullMetadataPath, configRoot);
                // Keys the config does not contain are not checked.
                if (result == null) {
                    return;
                }
                String configFullPath = result.getKey();
                Map.Entry<String, JsonNode> keyValue = result.getValue();
                try {
                    // visitNode runs only when some member rejects the key or one of its values.
                    if (!isKeySupportedByAllOtherMembers(
                            keyValue.getValue(),
                            fullMetadataPath,
                            sourceMetadata,
                            targetConfigMetadata)) {
                        visitNode(keyValue, configFullPath, fullMetadataPath, sourceMetadata, prevConfigRoot);
                    }
                } catch (ConfigMismatchException e) {
                    throw new ConfigMismatchRuntimeException(e.getMessage(), e);
                }
            } else {
                traverseMetadataKeys(metadataNode.getValue(), configRoot, fullMetadataPath, prevConfigRoot, sourceMetadata, targetConfigMetadata);
            }
        });
    }

    /**
     * Check if key is located at leaf (edge) node.
     */
    private boolean isMetadataEdgeNode(final Map.Entry<String, JsonNode> metadataNode) {
        // Example: {"defaultValue": 1, "values": [1, 2]} and {} are edge nodes, while an object of
        // nested keys without defaults is descended into, and a scalar is never an edge.
        JsonNode childNode = metadataNode.getValue();
        return childNode.isContainerNode() && (childNode.isEmpty()
           || childNode.has("defaultValue") || childNode.has("defaultValues"));
    }

    /**
     * Drops '/info/' and '/configs/' segments, then, while the key is not found, turns the dots
     * after the leading '.' into '/' one at a time from the left; e.g. './info/configs/a.b.c'
     * tries './a.b.c', './a/b.c', then './a/b/c'. Returns the matched config path with its entry,
     * or null.
     */
    private Map.Entry<String, Map.Entry<String, JsonNode>> findKeyValueByMetadataPath(String fullMetadataPath, JsonNode configRoot) {
        String configFullPath = fullMetadataPath
                .replaceAll("/info/", "/")
                .replaceAll("/configs/", "/");
        Optional<Map.Entry<String, JsonNode>> keyValue = findKeyValue(configRoot, configFullPath);
        if (keyValue.isPresent()) {
            return new AbstractMap.SimpleEntry<>(configFullPath, keyValue.get());
        }
        while (configFullPath.substring(1).contains(".")) {
            configFullPath = "." + configFullPath.substring(1).replaceFirst("\\.", "/");
            keyValue = findKeyValue(configRoot, configFullPath);
            if (keyValue.isPresent()) {
                return new AbstractMap.SimpleEntry<>(configFullPath, keyValue.get());
            }
        }
        return null;
    }

    /**
     * When called from traverseConfigs, messages was just reset, so the message thrown is the
     * version summary added by isVersionConflictsExist.
     */
    private void assertNoVersionConflicts(List<JsonNode> allMetadataFiles) throws ConfigMismatchException {
        if (isVersionConflictsExist(allMetadataFiles)) {
            throw new ConfigMismatchException(messages.stream().findAny().orElse("Unknown error"));
        }
    }

    /**
     * Adds one message listing every conflicting path with its versions, e.g. "'./info/version' :
     * [1, 2, missing]" for two targets and a source that lacks the key.
     */
    protected boolean isVersionConflictsExist(List<JsonNode> allMetadataFiles) {
        List<Map.Entry<String, Integer[]>> versionConflicts = findVersionConflicts(allMetadataFiles);
        if (versionConflicts.isEmpty()) {
            log.debug("No configuration metadata version conflicts detected");
            return false;
        }
        String message = "Metadata version conflicts detected: \n" +
                versionConflicts
                        .stream()
                        .map(this::formatKeyVersions)
                        .collect(Collectors.joining("\n"));
        messages.add(message);
        return true;
    }

    private String formatKeyVersions(Map.Entry<String, Integer[]> entry) {
        return "'" + entry.getKey() + "' : " + Stream.of(entry.getValue())
                .map(version -> version == null ? "missing" : String.valueOf(version))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    @VisibleForTesting
    List<Map.Entry<String, Integer[]>> findVersionConflicts(List<JsonNode> metadataFiles) {
        Map<String, Integer[]> versions = getVersionsInAllMetadataFiles(metadataFiles);
        return versions.entrySet()
                .stream()
                .filter(this::versionConflictExists)
                .toList();
    }

    private boolean versionConflictExists(Map.Entry<String, Integer[]> entry) {
        return Stream.of(entry.getValue())
                .distinct()
                .count() > 1;
    }

    /**
     * Maps each version path to an array with one slot per tree in list order; slots of trees
     * lacking that path stay null, and if one tree has the path twice, as array elements do, the
     * later value overwrites the slot.
     */
    private Map<String, Integer[]> getVersionsInAllMetadataFiles(List<JsonNode> metadataFiles) {
        Map<String, Integer[]> keyVersionMap = new HashMap<>();
        int size = metadataFiles.size();
        for (int i = 0; i < metadataFiles.size(); i++) {
            JsonNode jsonNode = metadataFiles.get(i);
            for (Map.Entry<String, Integer> e : findAllVersions(jsonNode)) {
                keyVersionMap.computeIfAbsent(e.getKey(), key -> new Integer[size])[i] = e.getValue();
            }
        }
        return keyVersionMap;
    }

    private List<Map.Entry<String, Integer>> findAllVersions(JsonNode root) {
        List<Map.Entry<String, Integer>> versions = new ArrayList<>();
        findAllVersions(root, ".", versions);
        return versions;
    }

    @VisibleForTesting
    void findAllVersions(JsonNode node, String path, List<Map.Entry<String, Integer>> versions) {
        String currentPath = getNodePath(node, path);
        if (node.isArray()) {
            node.forEach(n -> findAllVersions(n, currentPath, versions));
        } else {
            node.fields().forEachRemaining(field -> {
                if (!field.getValue().isValueNode()) {
                    findAllVersions(field.getValue(), currentPath.concat("/").concat(field.getKey()), versions);
                } else if (field.getKey().equalsIgnoreCase("version")) {
                    String versionPath = currentPath.concat("/").concat("version");
                    int version = field.getValue().asInt();
                    versions.add(new AbstractMap.SimpleEntry<>(versionPath, version));
                }
            });
        }
    }
}
