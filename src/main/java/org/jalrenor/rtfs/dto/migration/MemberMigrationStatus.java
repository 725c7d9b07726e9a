/*
 * Pairs a mirror member with the last migration phase it reached; Lombok rejects null components.
 */
package org.jalrenor.rtfs.dto.migration;

import lombok.NonNull;

import org.jalrenor.rtfs.dto.member.MirrorMemberInfo;

public record MemberMigrationStatus(@NonNull MirrorMemberInfo memberInfo,
                                    @NonNull MigrationPhase lastMigrationPhase) {
}
