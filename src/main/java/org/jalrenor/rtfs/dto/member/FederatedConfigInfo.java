/*
 * Mutable holder for a federated repository: its key, version, enabled flag and the extended info
 * of each member.
 */
package org.jalrenor.rtfs.dto.member;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Both constructors are private, so callers create instances through the builder; the setters
 * remain public.
 */
@ToString
@EqualsAndHashCode
@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class FederatedConfigInfo {

    private String repoKey;
    private List<ExtendedMirrorMemberInfo> members;
    private Long version;
    private boolean enabled;
}
