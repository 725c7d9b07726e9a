/*
 * Mutable holder for whether the local member is enabled and who last changed that status, created
 * by builder or by either constructor.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LocalMemberStatus {
    private boolean isEnabled;
    private String statusChangedByWhom;
}
