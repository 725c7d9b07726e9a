package org.jalrenor.rtfs.common.rtfs.state;

import java.util.List;
import java.util.Map;

import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

/**
 * The states of this platform's federated repos' members, as this platform keeps them, and the
 * list of them that the other platforms complete.
 */
public interface StateInitiatorService {
    void createMemberState(RepoTenantId repoTenantId, Member member) throws MemberStateException;

    void updateMemberState(RepoTenantId repoTenantId, Member member, MemberStateStatus status) throws MemberStateException;

    void disableMemberState(RepoTenantId repoTenantId, Member member) throws MemberStateException;

    void enableMemberState(RepoTenantId repoTenantId, Member member) throws MemberStateException;

    List<MemberState> getAllMembersByStatus(RepoTenantId repoTenantId, MemberStateStatus status) throws MemberStateException;

    List<MemberState> getAllMembersByRepoTenant(RepoTenantId repoTenantId) throws MemberStateException;

    FederationStates getFederationStateSummary(String tenantId) throws MemberStateException;

    /**
     * Per local repo key, its members' infos keyed "repo@platformUrl", this platform's own among
     * them.
     */
    Map<String, Map<String, MemberInfo>> getFederationStateList(String tenantId) throws MemberStateException;
}
