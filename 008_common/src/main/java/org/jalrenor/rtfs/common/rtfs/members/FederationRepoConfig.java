package org.jalrenor.rtfs.common.rtfs.members;

import java.util.List;

/**
 * Contain key repo information
 * repoTenantId: the repo-tenant id of the repo
 * version: repo configuration version in platform event
 * allMembers: the member list that contain all members including remote members and home member.
 * isEnabled: repo configuration in FR event
 */
public record FederationRepoConfig(RepoTenantId repoTenantId, Long version, List<Member> allMembers, boolean isEnabled) {
}
