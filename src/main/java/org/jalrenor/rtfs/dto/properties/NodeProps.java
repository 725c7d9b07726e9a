/*
 * Maps string keys to collections of property data for one node path.
 */
package org.jalrenor.rtfs.dto.properties;

import java.util.Collection;
import java.util.Map;

public record NodeProps(NodePath nodePath, Map<String, Collection<NodePropertyData>> propertyData) { }
