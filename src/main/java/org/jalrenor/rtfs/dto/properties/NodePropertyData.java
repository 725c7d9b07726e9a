/*
 * Holds one property value with its id; neither is null-checked.
 */
package org.jalrenor.rtfs.dto.properties;

public record NodePropertyData(Long id, String value) {}
