package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.util.List;
import java.util.Map;

import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.state.FederationStates;
import org.jalrenor.rtfs.common.rtfs.state.MemberState;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;

/**
 * The state of each remote member of each local repository.
 */
public interface MemberStateDao {
    void insertMemberState(MemberState memberState) throws MemberStateException;

    void updateMemberState(MemberState memberState) throws MemberStateException;

    void disableEnableMemberState(MemberState memberState) throws MemberStateException;

    /**
     * A null repoTenantId selects the states of every repository and tenant.
     */
    List<MemberState> getAllMemberStatesByStatus(MemberStateStatus status, RepoTenantId repoTenantId)
            throws MemberStateException;

    List<MemberState> getAllMemberStatesOfSpecificRepoTenant(RepoTenantId repoTenantId) throws MemberStateException;

    /**
     * The tenant's states keyed by local repository key.
     */
    Map<String, List<MemberState>> getMemberStateList(String tenantId) throws MemberStateException;

    FederationStates getFederationStates(String tenantId) throws MemberStateException;
}
