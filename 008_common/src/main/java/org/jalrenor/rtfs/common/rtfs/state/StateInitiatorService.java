package org.jalrenor.rtfs.common.rtfs.state;

import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

/**
 * Keeps the state of each local repository's federation with each of its remote members.
 */
public interface StateInitiatorService {

    void updateMemberState(RepoTenantId repoTenantId, Member member, MemberStateStatus status) throws MemberStateException;
}
