package org.jalrenor.rtfs.common.rtfs.members;

import java.util.Set;

import org.jalrenor.access.client.platformconfig.ConfigurationModel;

/**
 * Contain key repo information, kept in platform config
 * repoTenantId: the repo-tenant id of the repo
 * version: repo configuration version in platform event
 * remoteMembers: the members on other platforms; the home member is not among them.
 * isEnabled: repo configuration in FR event
 */
public record FederationRepoConfig(RepoTenantId repoTenantId, Long version, Set<Member> remoteMembers, boolean isEnabled)
        implements ConfigurationModel {
}
