package org.jalrenor.rtfs.common.rtfs.members;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.rtfs.dto.member.MirrorMode;

/**
 * A member together with the platform URL it lives on, as requests carry it. A member named only
 * by repo key and URL has no JPD id yet. Identity adds the platform URL to the member's, so two
 * members with one repo key on two platforms stay apart.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class FullMember extends Member {
    private final String platformUrl;

    @JsonCreator
    public FullMember(String repoKey, String jpdId, boolean enabled, MirrorMode mirrorMode, String platformUrl) {
        super(repoKey, jpdId, enabled, mirrorMode);
        this.platformUrl = platformUrl;
    }

    public FullMember(Member member, String platformUrl) {
        this(member.getRepoKey(), member.getJpdId(), member.isEnabled(), member.getMirrorMode(), platformUrl);
    }

    public FullMember(String repoKey, String platformUrl) {
        this(repoKey, null, true, MirrorMode.bidirectional, platformUrl);
    }
}
