package org.jalrenor.rtfs.common.rtfs.streams.events;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.rtfs.common.rtfs.members.FullMember;

/**
 * A change to a federated repository and its members, as the repository manager reports it and
 * as it is sent on to the other members' platforms.
 */
@Getter
@Builder
@Jacksonized
@ToString
public class RepoEvent {
    @NonNull
    private final String repoKey;
    @NonNull
    private final RepoOperation repoOperation;
    @NonNull
    private final String config;
    @NonNull
    private final String layout;
    /**
     * Epoch millis; it becomes the repo configuration's version.
     */
    @NonNull
    private final Long modificationTime;
    @NonNull
    private final LocalMemberStatus localMemberStatus;
    @NonNull
    private final Set<FullMember> members;
    /**
     * The members before an update, so that members the update removed get the event too.
     */
    @Setter
    private Set<FullMember> oldMembers;
}
