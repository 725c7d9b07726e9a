/*
 * Wraps per-repository migration statuses; Lombok rejects a null list.
 */
package org.jalrenor.rtfs.dto.migration;

import java.util.List;

import lombok.NonNull;

public record MigrationVerboseStatus(@NonNull List<RepoMigrationStatus> repoMigrationStatuses) {
}
