/*
 * Pairs the queue identity passed to QueueInfo (remote URL, remote repo key, local repo key) with
 * its member queue state.
 */
package org.jalrenor.rtfs.dto.queue;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.jalrenor.rtfs.dto.member.MemberQueueState;

/**
 * Equality and hashCode include the parent's fields as well as the state.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
@EqualsAndHashCode(callSuper = true)
public class QueueState extends QueueInfo {

    private MemberQueueState state;

    public QueueState(String remoteUrl, String remoteRepoKey, String repoKey, MemberQueueState state) {
        super(remoteUrl, remoteRepoKey, repoKey);
        this.state = state;
    }
}
