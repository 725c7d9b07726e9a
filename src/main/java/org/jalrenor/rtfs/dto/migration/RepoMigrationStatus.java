/*
 * Groups member migration statuses under one repository key; neither component may be null.
 */
package org.jalrenor.rtfs.dto.migration;

import java.util.List;

import lombok.NonNull;

public record RepoMigrationStatus(@NonNull String repoKey,
                                  @NonNull List<MemberMigrationStatus> memberMigrationStatuses) {
}
