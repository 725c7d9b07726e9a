package org.jalrenor.rtfs.common.rtfs.response;

import java.util.List;

import lombok.Builder;

/**
 * The failures a member's platform reported for the repo events sent to it.
 */
@Builder
public record RepoEventResult(List<RepoFailureResponse> failures) {
}
