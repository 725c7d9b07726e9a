/*
 * Immutable record carrying project, user, repository type and package type.
 */
package org.jalrenor.rtfs.dto.traffic;

public record ExtendedInfo(String projectKey, String username, String repoType, String packageType) {
}
