package org.jalrenor.rtfs.common.data;

import lombok.Builder;

/**
 * Represents a validation request for two repositories
 */
@Builder(toBuilder = true)
public record ValidationRequest(String repoType, String localRepoKey, String remoteRepoKey, String remoteUrl) {

}
