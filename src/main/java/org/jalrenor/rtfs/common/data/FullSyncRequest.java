package org.jalrenor.rtfs.common.data;

import lombok.Builder;

/**
 * Represents a Full synchronization request parameters for performing full sync
 * of a remote member's local repository with the local member.
 */
@Builder
public record FullSyncRequest(String localRepoKey, String targetMemberUrl) {
}
