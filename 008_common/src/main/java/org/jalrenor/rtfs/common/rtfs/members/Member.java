package org.jalrenor.rtfs.common.rtfs.members;

import java.util.Objects;

import org.jalrenor.access.client.platformconfig.ConfigurationModel;
import org.jalrenor.rtfs.dto.member.MirrorMode;

/**
 * A member to federate with.
 */
public record Member(String repoKey, String platformUrl, boolean isEnabled, MirrorMode mirrorMode)
        implements ConfigurationModel {

    /**
     * Defaults the member to enabled with bidirectional mirroring.
     */
    public Member(String repoKey, String platformUrl) {
        this(repoKey, platformUrl, true, MirrorMode.bidirectional);
    }

    /**
     * For a platformUrl of "p" this returns "p/artifactory".
     */
    public String getArtifactoryUrl() {
        return String.format("%s/%s", platformUrl, "artifactory");
    }


    /**
     * Identity is repoKey plus platformUrl; isEnabled and mirrorMode are ignored, so members
     * differing only in those count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) return false;

        if (getClass() != o.getClass()) {
            return false;
        }
        Member member = (Member) o;
        return Objects.equals(repoKey, member.repoKey) && Objects.equals(platformUrl, member.platformUrl);
    }

    /**
     * Hashes the same two fields as equals, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(repoKey, platformUrl);
    }
}
