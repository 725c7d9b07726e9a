/*
 * Extends a mirror member's details with the key of the local repository that owns it. The copying
 * constructor takes each inherited field from an existing member. Equality covers both the
 * inherited fields and the local key, so the same remote member listed under two local
 * repositories stays distinct in a set.
 */
package org.jalrenor.rtfs.records;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jalrenor.rtfs.dto.member.ExtendedMirrorMemberInfo;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class MirrorMemberInfoWithRepo extends ExtendedMirrorMemberInfo {
    private String localKey;

    public MirrorMemberInfoWithRepo(String repoKey, ExtendedMirrorMemberInfo mirrorMemberInfo) {
        super(mirrorMemberInfo.getRemoteUrl(), mirrorMemberInfo.getRemoteKey(), mirrorMemberInfo.getMode(), mirrorMemberInfo.isEnabled(), mirrorMemberInfo.getMemberQueueState(), mirrorMemberInfo.getMemberStateStatus());
        this.localKey = repoKey;
    }

    /**
     * Drops the mode, enabled flag and queue and state fields, keeping only the local key, remote
     * URL and remote key.
     */
    public ConciseMember getConciseMember() {
        return new ConciseMember(localKey, getRemoteUrl(), getRemoteKey());
    }
}
