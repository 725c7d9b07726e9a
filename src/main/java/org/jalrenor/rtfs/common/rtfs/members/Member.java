package org.jalrenor.rtfs.common.rtfs.members;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.access.client.platformconfig.ConfigurationModel;
import org.jalrenor.rtfs.dto.member.MirrorMode;

/**
 * A member to federate with: a repository on the JPD whose id is jpdId. Kept in platform config as
 * JSON, which Jackson reads back through the all-arguments constructor.
 */
@Getter
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Member implements ConfigurationModel {
    /**
     * Identity is repoKey plus jpdId; enabled and mirrorMode are ignored, so members differing
     * only in those count as equal.
     */
    @EqualsAndHashCode.Include
    private final String repoKey;
    @EqualsAndHashCode.Include
    private final String jpdId;
    private final boolean enabled;
    private final MirrorMode mirrorMode;

    /**
     * Defaults the member to enabled with bidirectional mirroring.
     */
    public Member(String repoKey, String jpdId) {
        this(repoKey, jpdId, true, MirrorMode.bidirectional);
    }
}
