/*
 * Declares access to per-repository federation configs keyed by tenant and repo key: delete, read,
 * write, existence check, and reading a repo's remote members. Every operation can throw the
 * members-management exception.
 */
package org.jalrenor.rtfs.logic.members;

import java.util.Set;

import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.rtfs.members.FederationRepoConfig;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

public interface MemberManagementService {
	void deleteRepoConfig(RepoTenantId repoTenantId) throws MembersManagementException;

	FederationRepoConfig getRepoConfig(RepoTenantId repoTenantId) throws MembersManagementException;

	void setRepoConfig(FederationRepoConfig config) throws MembersManagementException;

	Set<Member> getRemoteMembers(RepoTenantId repoTenantId) throws MembersManagementException;

	/**
	 * Reports presence rather than returning the config.
	 */
	boolean isRepoConfigExists(RepoTenantId repoTenantId) throws MembersManagementException;
}
