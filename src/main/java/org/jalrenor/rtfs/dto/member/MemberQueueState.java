package org.jalrenor.rtfs.dto.member;

/**
 * Raw queue states of a member, converted by MemberStateStatus.fromMemberQueueState.
 */
public enum MemberQueueState {

    HEALTHY,
    PENDING_FS,
    STOPPED,
    ERROR,
    DISABLED_BY_SYSTEM
}
