package org.jalrenor.rtfs.dto.properties;

/**
 * A node of a repository: the path of its parent folder ("." at the root) and its name.
 */
public record NodePath(String path, String name) { }
