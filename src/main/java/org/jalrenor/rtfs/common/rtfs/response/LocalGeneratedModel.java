/*
 * Pairs a repo key with a list of path strings.
 */
package org.jalrenor.rtfs.common.rtfs.response;

import java.util.List;

public record LocalGeneratedModel(String repoKey, List<String> paths) {
}
