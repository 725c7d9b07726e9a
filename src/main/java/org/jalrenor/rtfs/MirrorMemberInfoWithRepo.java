/*
 * Copies a member's remote URL, key, mode, enabled flag and state and adds a local repository key,
 * giving one value for each repo-member pair.
 */
package org.jalrenor.rtfs;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jalrenor.rtfs.dto.member.ExtendedMirrorMemberInfo;

/**
 * Equality covers localKey and the parent's fields, which matters for the map and set keys in
 * MigrationBase.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class MirrorMemberInfoWithRepo extends ExtendedMirrorMemberInfo {
    private String localKey;

    public MirrorMemberInfoWithRepo(String repoKey, ExtendedMirrorMemberInfo mirrorMemberInfo) {
        super(mirrorMemberInfo.getRemoteUrl(),
                mirrorMemberInfo.getRemoteKey(),
                mirrorMemberInfo.getMode(),
                mirrorMemberInfo.isEnabled(),
                mirrorMemberInfo.getState());
        this.localKey = repoKey;
    }
}
