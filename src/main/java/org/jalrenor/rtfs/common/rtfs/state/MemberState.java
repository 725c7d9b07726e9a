package org.jalrenor.rtfs.common.rtfs.state;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

/**
 * The state of one remote member of a local repository, as a row of member_state holds it.
 */
@Value
@Builder(toBuilder = true)
public class MemberState {
    RepoTenantId repoTenantId;
    Member member;
    Instant lastUpdated;
    MemberStateStatus status;
    boolean disabled;
}
