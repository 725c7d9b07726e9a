/*
 * Repairs a configuration in place. For each key that some member rejects, visitNode replaces the
 * config value with the previous config's value when that differs, and otherwise with the default
 * from the source metadata. It records a message for each value it actually changes, and
 * resolveConflicts returns the parsed config after these replacements.
 */
package org.jalrenor.rtfs.dto.metadata.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.collect.ImmutableMap;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The logic involves the comparison of the configuration against the metadata of all members to identify and resolve conflicts.
 * The process involves traversing the metadata, comparing it with the configuration, and resolving any conflicts by
 * reverting to the previous configuration or default value.
 */
@Slf4j
@NoArgsConstructor
public class ConfigMismatchResolver extends ConfigMismatchBase {
    /**
     * Requires a non-null targetMetadata, since ImmutableMap.copyOf copies it before the base
     * class checks for emptiness; an empty map returns the parsed config unchanged.
     */
    public JsonNode resolveConflicts(
            String objectToJson,
            String prevConfig,
            String sourceMetadata,
            Map<String, JsonNode> targetMetadata
    ) throws ConfigMismatchException {
        return traverseConfigs(objectToJson, prevConfig, sourceMetadata, ImmutableMap.copyOf(targetMetadata));
    }

    @Override
    protected void visitNode(
            Map.Entry<String, JsonNode> node,
            String fullPath,
            String metadataFullPath,
            JsonNode sourceConfigMetadata,
            JsonNode prevConfig
    ) throws ConfigMismatchRuntimeException, ConfigMismatchException {
        Object resolvedValue = null;
        String message = null;
        // Example: the config holds 'FAST', which a member rejects, and the previous config holds
        // 'slow', which differs, so the key reverts to 'slow'; a previous 'fast' matches ignoring
        // case and falls through to the default.
        if (prevConfig != null) {
            Optional<Map.Entry<String, JsonNode>> currentValue = findKeyValue(prevConfig, fullPath);
            if (currentValue.isPresent()) {
                if (currentValue.get().getValue() instanceof ArrayNode) {
                    // Arrays are compared element by element, with text elements matched ignoring
                    // case.
                    if (!currentValue.get().getValue().equals(new TextNodeComparator(), node.getValue())) {
                        resolvedValue = currentValue.get().getValue();
                        message = String.format("Key '%s' is reverted to previous value = '%s'",
                            findKeyNameFromPath(fullPath), resolvedValue.toString());
                    }
                } else if (!currentValue.get().getValue().asText().equalsIgnoreCase(node.getValue().asText())) {
                    resolvedValue = currentValue.get().getValue();
                    message = String.format("Key '%s' is reverted to previous value = '%s'",
                        findKeyNameFromPath(fullPath), resolvedValue.toString());
                }
            }
        }
        // Reached with no previous config, no such key in it, or a previous value equal to the
        // rejected one.
        if (resolvedValue == null) {
            Optional<JsonNode> configDefaultValue = getConfigDefaultValue(sourceConfigMetadata, metadataFullPath);
            if (configDefaultValue.isEmpty()) {
                throw new ConfigMismatchException(
                        "Key '" + findKeyNameFromPath(fullPath) + "' must have 'defaultValue(s)'");
            }
            resolvedValue = configDefaultValue.get();
            message = String.format("Key '%s' is resolved to default value = '%s'", findKeyNameFromPath(fullPath), resolvedValue);
        }
        setNodeValue(node, resolvedValue, message);
    }

    /**
     * Writes through the config entry only for text and array values, and only when the value
     * really differs, so the message is added only for actual changes; other node types, such as
     * numbers, leave the entry unchanged. The deep copy keeps the config from sharing nodes with
     * the previous config or metadata tree.
     */
    private void setNodeValue(Map.Entry<String, JsonNode> node, Object resolvedValue, String message) {
        if (resolvedValue instanceof TextNode textNode) {
            if (!textNode.asText().equalsIgnoreCase(node.getValue().asText())) {
                messages.add(message);
                node.setValue(textNode.deepCopy());
            }
        } else if (resolvedValue instanceof ArrayNode arrayNode
            && !arrayNode.equals(new TextNodeComparator(), node.getValue())) {
            messages.add(message);
            node.setValue(arrayNode.deepCopy());
        }
    }

    /**
     * Used only as the comparator for JsonNode.equals: zero means equal, either by node equality
     * or by text nodes matching ignoring case; any other pair gives 1, so it defines no ordering.
     */
    public static class TextNodeComparator implements Comparator<JsonNode> {
        @Override
        public int compare(JsonNode o1, JsonNode o2) {
            if (o1.equals(o2)) {
                return 0;
            }
            if (o1 instanceof TextNode) {
                if (o2 instanceof TextNode) {
                    String s1 = o1.asText();
                    String s2 = o2.asText();
                    if (s1.equalsIgnoreCase(s2)) {
                        return 0;
                    }
                }
            }
            return 1;
        }
    }
}
