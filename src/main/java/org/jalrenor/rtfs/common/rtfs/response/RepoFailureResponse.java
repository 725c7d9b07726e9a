/*
 * Carries target repo, remote repo and error message; Lombok adds a builder.
 */
package org.jalrenor.rtfs.common.rtfs.response;

import lombok.Builder;

@Builder
public record RepoFailureResponse(String targetRepo, String remoteRepo, String errorMessage) {
}
