package org.jalrenor.rtfs.common.rtfs.streams.state;

import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

/**
 * The stream of events of one local repository to one remote member's repository.
 */
public record StreamId(String tenantId, String localRepoKey, String remoteJpdId, String remoteRepoKey) {

    public RepoTenantId repoTenantId() {
        return new RepoTenantId(tenantId, localRepoKey);
    }
}
