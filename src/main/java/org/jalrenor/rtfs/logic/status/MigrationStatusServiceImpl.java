/*
 * Tracks, for each mirror member, the furthest migration phase it has reached, so a stateful rerun
 * can skip work already done. Phases live in one in-memory map whose keys join repo key, remote
 * URL and remote key with '|'. A stateful construction first fills the map from the status read
 * through artifactoryBridge, update calls only ever raise a member's phase, and
 * persistMigrationStatus rebuilds the grouped per-repo status from the map and writes it back. The
 * filter methods compare the map against a requested phase, and return a copy of their input when
 * the run is not stateful or no earlier status was loaded.
 */
package org.jalrenor.rtfs.logic.status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MirrorMemberInfo;
import org.jalrenor.rtfs.dto.migration.MemberMigrationStatus;
import org.jalrenor.rtfs.dto.migration.MigrationPhase;
import org.jalrenor.rtfs.dto.migration.MigrationVerboseStatus;
import org.jalrenor.rtfs.dto.migration.RepoMigrationStatus;
import org.jalrenor.rtfs.logic.network.ArtifactoryBridge;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;
import org.jalrenor.rtfs.utils.RepoUtils;

@Slf4j
public class MigrationStatusServiceImpl implements MigrationStatusService {

    private final ArtifactoryBridge artifactoryBridge;
    // Member key (repoKey|remoteUrl|remoteKey) -> MigrationPhase
    private final Map<String, MigrationPhase> migrationPhases = new HashMap<>();
    /**
     * When false, every update is ignored and both filters return copies of their input.
     */
    private final boolean statefulRun;
    /**
     * Stays null when the run is not stateful, when nothing was stored, or when the read threw;
     * the filters and hasStatus treat all of these alike.
     */
    private MigrationVerboseStatus previousStatus;

    public MigrationStatusServiceImpl(ArtifactoryBridge artifactoryBridge, boolean statefulRun) {
        this.artifactoryBridge = artifactoryBridge;
        this.statefulRun = statefulRun;
        // Loading runs before the summary so the summary counts the restored entries; in a
        // non-stateful run the map starts empty.
        if (statefulRun) {
            loadPreviousStatus();
            logStatusSummary();
        }
    }

    @Override
    public void updateMigrationPhase(List<FederatedConfigInfo> repoConfigInfoList, MigrationPhase phase) {
        if (!statefulRun) {
            return;
        }
        // Convert the list of FederatedConfigInfo to a set of MirrorMemberInfoWithRepo
        Set<MirrorMemberInfoWithRepo> mirrorMemberInfoWithRepoSet = RepoUtils.getMirrorMemberInfoWithRepoSet(repoConfigInfoList);
        mirrorMemberInfoWithRepoSet.forEach(member -> updateMigrationPhase(member, phase));
    }

    @Override
    public void updateMigrationPhase(MirrorMemberInfoWithRepo memberInfo, MigrationPhase phase) {
        if (!statefulRun) {
            return;
        }

        String memberKey = createMemberKey(memberInfo);

        MigrationPhase currentPhase = migrationPhases.get(memberKey);
        // Phases only move forward: with a stored phase of order 3, an update to order 2 or 3 is
        // ignored and one to order 5 replaces it. A member with no entry takes any phase.
        if (currentPhase == null || phase.getOrder() > currentPhase.getOrder()) {
            migrationPhases.put(memberKey, phase);
            log.debug("Updated migration phase for {} to {}", memberKey, phase);
        }
    }

    /**
     * Built purely from the map, so only members that were restored or updated appear in the
     * result.
     */
    private MigrationVerboseStatus getMigrationVerboseStatus() {
        // Group members by repo key
        Map<String, List<Map.Entry<String, MigrationPhase>>> groupedByRepo = groupMigrationPhasesByRepo();

        // Create RepoMigrationStatus objects
        List<RepoMigrationStatus> repoStatuses = createRepoMigrationStatuses(groupedByRepo);

        return new MigrationVerboseStatus(repoStatuses);
    }

    /**
     * Groups map entries by the first key segment; the default groupingBy map is a HashMap, so
     * repos come out in no set order.
     */
    private Map<String, List<Map.Entry<String, MigrationPhase>>> groupMigrationPhasesByRepo() {
        return migrationPhases.entrySet().stream()
                .collect(Collectors.groupingBy(entry -> extractRepoKey(entry.getKey())));
    }

    private String extractRepoKey(String memberKey) {
        // Segment positions must match the order used in createMemberKey: index 0 is the repo key,
        // 1 the remote URL, 2 the remote key.
        return memberKey.split("\\|")[0];
    }

    private String extractRemoteUrl(String memberKey) {
        return memberKey.split("\\|")[1];
    }

    private String extractRemoteKey(String memberKey) {
        return memberKey.split("\\|")[2];
    }

    private List<RepoMigrationStatus> createRepoMigrationStatuses(Map<String, List<Map.Entry<String, MigrationPhase>>> groupedByRepo) {
        List<RepoMigrationStatus> repoStatuses = new ArrayList<>();

        for (Map.Entry<String, List<Map.Entry<String, MigrationPhase>>> repoGroup : groupedByRepo.entrySet()) {
            String repoKey = repoGroup.getKey();
            List<MemberMigrationStatus> memberStatuses = createMemberMigrationStatuses(repoGroup.getValue());
            repoStatuses.add(new RepoMigrationStatus(repoKey, memberStatuses));
        }
        return repoStatuses;
    }

    private List<MemberMigrationStatus> createMemberMigrationStatuses(List<Map.Entry<String, MigrationPhase>> memberEntries) {
        return memberEntries.stream()
                .map(entry -> {
                    String memberKey = entry.getKey();
                    MigrationPhase phase = entry.getValue();

                    MirrorMemberInfo memberInfo = createMemberInfo(memberKey);
                    return new MemberMigrationStatus(memberInfo, phase);
                })
                .toList();
    }

    /**
     * Only the URL and remote key survive the round trip through the key string; other
     * MirrorMemberInfo fields stay at their defaults, and enabled is always written as true
     * whatever the member's real setting.
     */
    private MirrorMemberInfo createMemberInfo(String memberKey) {
        String remoteUrl = extractRemoteUrl(memberKey);
        String remoteKey = extractRemoteKey(memberKey);

        MirrorMemberInfo memberInfo = new MirrorMemberInfo();
        memberInfo.setRemoteUrl(remoteUrl);
        memberInfo.setRemoteKey(remoteKey);
        memberInfo.setEnabled(true); // Default value

        return memberInfo;
    }

    private void logStatusSummary() {
        MigrationVerboseStatus status = getMigrationVerboseStatus();
        log.info("Migration status summary: {} repos with status information",
                status.repoMigrationStatuses().size());

        status.repoMigrationStatuses().forEach(repoStatus ->
                log.debug("Repo: {}, Members: {}", repoStatus.repoKey(),
                        repoStatus.memberMigrationStatuses().size())
        );
    }

    @Override
    public void persistMigrationStatus() {
        // Runs whether or not the run is stateful; in a non-stateful run the map stays empty, so
        // an empty status is written. Any failure is logged and not rethrown, so callers cannot
        // tell whether the write happened.
        try {
            artifactoryBridge.setVerboseMigrationStatus(getMigrationVerboseStatus());
            log.info("Migration status persisted successfully.");
        } catch (Exception e) {
            log.error("Failed to persist migration status: {}", e.getMessage(), e);
        }
    }

    /**
     * If the read throws, previousStatus stays null and the map stays empty, so the filters pass
     * everything through while updates are still recorded.
     */
    private void loadPreviousStatus() {
        try {
            log.info("Loading previous migration status for stateful retry");
            previousStatus = artifactoryBridge.getVerboseMigrationStatus();
            if (previousStatus != null) {
                populateMigrationPhasesFromPreviousStatus();
                log.info("Loaded previous status with {} repos", previousStatus.repoMigrationStatuses().size());
            } else {
                log.info("No previous migration status found");
            }
        } catch (Exception e) {
            log.error("Failed to load previous migration status", e);
        }
    }

    private void populateMigrationPhasesFromPreviousStatus() {
        if (previousStatus == null) {
            return;
        }

        for (RepoMigrationStatus repoStatus : previousStatus.repoMigrationStatuses()) {
            String repoKey = repoStatus.repoKey();
            for (MemberMigrationStatus memberStatus : repoStatus.memberMigrationStatuses()) {
                MirrorMemberInfo memberInfo = memberStatus.memberInfo();
                String memberKey = createMemberKey(repoKey, memberInfo.getRemoteUrl(), memberInfo.getRemoteKey());
                // Restored phases are written directly, without the forward-only check; this runs
                // only during construction, when the map is still empty, and a repeated key keeps
                // the last phase seen.
                migrationPhases.put(memberKey, memberStatus.lastMigrationPhase());
            }
        }
    }

    private String createMemberKey(MirrorMemberInfoWithRepo member) {
        return createMemberKey(member.getLocalKey(), member.getRemoteUrl(), member.getRemoteKey());
    }

    private String createMemberKey(String repoKey, String remoteUrl, String remoteKey) {
        return repoKey + "|" + remoteUrl + "|" + remoteKey;
    }

    /**
     * True when no earlier status was loaded, when the member has no recorded phase, or when its
     * recorded phase is strictly below maxPhase: recorded order 2 with maxPhase order 3 gives
     * true, and equal orders give false.
     */
    private boolean shouldProcessPhase(MirrorMemberInfoWithRepo member, MigrationPhase maxPhase) {
        if (statefulRun && previousStatus != null) {
            String memberKey = createMemberKey(member);
            MigrationPhase lastPhase = migrationPhases.get(memberKey);
            if (lastPhase == null) {
                return true; // New member, should be processed
            }
            return lastPhase.getOrder() < maxPhase.getOrder(); // Process if max phase is greater
        } else {
            // Process phase normally
            return true;
        }
    }

    @Override
    public Set<FederatedConfigInfo> filterConfigsByPhase(Collection<FederatedConfigInfo> configs,
                                                         @Nullable MigrationPhase maxPhase) {
        if (statefulRun && previousStatus != null) {
            // A null maxPhase keeps only configs whose repo key appears anywhere in the earlier
            // stored status, regardless of the phases recorded for it.
            if (maxPhase == null) {
                return configs.stream().filter(config -> {
                    // Collect to Set<String> for fast lookup
                    Set<String> repoKeysSucceededConfigPhase = previousStatus
                            .repoMigrationStatuses().stream()
                            .map(RepoMigrationStatus::repoKey)
                            .collect(Collectors.toSet());
                    return repoKeysSucceededConfigPhase.contains(config.getRepoKey());
                }).collect(Collectors.toSet());
            }
            // Otherwise a config is kept when at least one of its members still needs maxPhase; a
            // config that yields no members fails anyMatch and is dropped.
            return configs.stream().filter(config -> {
                // Convert the config to a set of MirrorMemberInfoWithRepo
                Set<MirrorMemberInfoWithRepo> members = RepoUtils.getMirrorMemberInfoWithRepoSet(List.of(config));

                // Check if any member should process the mentioned phase
                return members.stream().anyMatch(member -> shouldProcessPhase(member, maxPhase));
            }).collect(Collectors.toSet());
        }
        // Process all configs in a normal run
        return new HashSet<>(configs);
    }

    /**
     * Returns a new set in either branch, so members equal under equals are merged into one
     * element.
     */
    @Override
    public Set<MirrorMemberInfoWithRepo> filterMembersByPhase(Collection<MirrorMemberInfoWithRepo> members,
                                                              MigrationPhase maxPhase) {
        if (statefulRun && previousStatus != null) {
            // In a stateful run, only process members that have not yet reached the mentioned phase
            return members.stream().filter(member -> shouldProcessPhase(member, maxPhase)).collect(Collectors.toSet());
        }
        // Process all members in a normal run
        return new HashSet<>(members);
    }

    @Override
    public boolean hasStatus() {
        // False both when nothing was loaded and when the loaded status lists no repos.
        return previousStatus != null && !previousStatus.repoMigrationStatuses().isEmpty();
    }
}
