/*
 * Contract for recording the furthest migration phase each mirror member has reached and saving
 * that record. It also narrows configs or members to those still needing a given phase on a
 * retried run, and hasStatus reports whether earlier state was loaded.
 */
package org.jalrenor.rtfs.logic.status;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.migration.MigrationPhase;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;

public interface MigrationStatusService {

    void updateMigrationPhase(List<FederatedConfigInfo> repoConfigInfoList, MigrationPhase phase);

    void updateMigrationPhase(MirrorMemberInfoWithRepo member, MigrationPhase phase);

    void persistMigrationStatus();

    Set<FederatedConfigInfo> filterConfigsByPhase(Collection<FederatedConfigInfo> configs, @Nullable MigrationPhase maxPhase);

    Set<MirrorMemberInfoWithRepo> filterMembersByPhase(Collection<MirrorMemberInfoWithRepo> members, MigrationPhase maxPhase);

    boolean hasStatus();
}
