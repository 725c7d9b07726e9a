/*
 * Wraps a list of per-node property records as one value.
 */
package org.jalrenor.rtfs.dto.properties;

import java.util.List;

public record Properties(List<NodeProps> values) {}
