package org.jalrenor.rtfs.dto.migration;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum MigrationPhase {
    // The order is important. The next phase should come after the previous phase. The order ascends from the first
    // along with the migration process.
    IMPORT_CONFIG_SUCCESS(0),
    QUEUE_REMAINING_SUCCESS(1),
    START_QUEUE_SUCCESS(2),
    RESET_QUEUE_SUCCESS(3),
    STOP_QUEUE_SUCCESS(4);

    /**
     * This matches each constant's ordinal, so renumber it when inserting a phase.
     */
    private final int order;

}
