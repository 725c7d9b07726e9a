/*
 * Mirror member data as read from JSON, adding the raw queue state and the derived user status to
 * the inherited remote URL, key, mode and enabled flag. Unknown JSON properties are skipped
 * instead of failing deserialization.
 */
package org.jalrenor.rtfs.dto.member;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtendedMirrorMemberInfo extends MirrorMemberInfo {

    /**
     * Filled from the JSON property named state, not memberQueueState.
     */
    @JsonProperty("state")
    private MemberQueueState memberQueueState;
    private MemberStateStatus memberStateStatus;

    /**
     * The builder uses this constructor, so it also sets the inherited fields, which the generated
     * all-args constructor leaves out.
     */
    @Builder
    public ExtendedMirrorMemberInfo(
            String remoteUrl,
            String remoteKey,
            MirrorMode mode,
            boolean enabled,
            MemberQueueState memberQueueState,
            MemberStateStatus memberStateStatus
    ) {
        super(remoteUrl, remoteKey, mode, enabled);
        this.memberQueueState = memberQueueState;
        this.memberStateStatus = memberStateStatus;
    }
}
