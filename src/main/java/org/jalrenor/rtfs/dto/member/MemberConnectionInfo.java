/*
 * Connection data of a mirror member, adding the local repository key and URL to the inherited
 * remote side.
 */
package org.jalrenor.rtfs.dto.member;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class MemberConnectionInfo extends MirrorMemberInfo {

    private String localRepoKey;
    private String localUrl;

    /**
     * The remote key is passed to the parent as remoteRepoKey, so builder callers set
     * remoteRepoKey rather than remoteKey.
     */
    @Builder
    public MemberConnectionInfo(
            String remoteUrl, String remoteRepoKey, MirrorMode mode, String localRepoKey, String localUrl,
            boolean enabled
    ) {
        super(remoteUrl, remoteRepoKey, mode, enabled);
        this.localRepoKey = localRepoKey;
        this.localUrl = localUrl;
    }

    /**
     * Alias that returns the same value as getRemoteKey.
     */
    public String getRemoteRepoKey() {
        return getRemoteKey();
    }
}
