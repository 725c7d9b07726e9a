package org.jalrenor.rtfs.workers.members;

import java.util.List;

import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.rtfs.members.FederationRepoConfig;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

/**
 * CRUD operations on a repo's federation configuration, keyed by tenant and repo. The tenant id
 * "platform_config_reserved" is rejected.
 */
public interface MemberManagementService {
    void deleteRepoConfig(RepoTenantId repoTenantId) throws MembersManagementException;

    void setRepoConfig(FederationRepoConfig federationRepoConfig) throws MembersManagementException;

    FederationRepoConfig getRepoConfig(RepoTenantId repoTenantId) throws MembersManagementException;

    List<Member> getRemoteMembers(RepoTenantId repoTenantId) throws MembersManagementException;
}
