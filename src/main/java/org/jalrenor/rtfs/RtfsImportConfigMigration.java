/*
 * Imports the federated configuration into RTFS and starts each member's queue, without the events
 * phase. isEnabled returns false, and startMigration runs three steps in turn: fetch the
 * configurations, import them in batches, then start queues. The overridden startStopQueues only
 * starts queues and never stops any. Elapsed time is printed in whole seconds.
 */
package org.jalrenor.rtfs;

import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;

public class RtfsImportConfigMigration  extends RtToRtfsMigration {
    public RtfsImportConfigMigration(String baseUrl, Supplier<String> accessToken, int socketTimeout, Boolean force, int importBatchesSize) {
        super(baseUrl, accessToken, socketTimeout, force, importBatchesSize);
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public void startMigration() throws MigrationException, URISyntaxException {
        Instant now = Instant.now();
        System.out.printf("Starting import config for: %s at: %s%n", rtUrl, now.toEpochMilli());
        List<FederatedConfigInfo> reposConfiguration = getReposConfiguration();
        importRTFSConfig(reposConfiguration, rtfsUrl, importBatchesSize);
        // Passes 0 as the last id; the override below never reads this argument.
        startStopQueues(reposConfiguration, 0L);
        Duration between = Duration.between(now, Instant.now());
        System.out.printf("Done import config for %s in %s seconds%n", rtUrl, between.toSeconds());
    }

    @Override
    Set<MirrorMemberInfoWithRepo> startStopQueues(List<FederatedConfigInfo> federatedConfigInfos, Long lastIdInSystem) throws MigrationException, URISyntaxException {
        // Flattens every member of every repository into a map whose values are all -1 and are
        // never read. Collectors.toMap throws IllegalStateException if two entries compare equal.
        Map<MirrorMemberInfoWithRepo, Long> mirrorMemberInfos = federatedConfigInfos.stream()
                .flatMap(federatedConfigInfo -> federatedConfigInfo.getMembers().stream()
                        .map(mirrorMemberInfo -> new MirrorMemberInfoWithRepo(federatedConfigInfo.getRepoKey(), mirrorMemberInfo))
                        .toList().stream())
                .collect(Collectors.toMap(mirrorMemberInfoWithRepo -> mirrorMemberInfoWithRepo,
                        mirrorMemberInfoWithRepo -> -1L));
        System.out.println("Size of mirrorMemberInfos: " + mirrorMemberInfos.size());
        Set<MirrorMemberInfoWithRepo> mirrorMembers = new HashSet<>(mirrorMemberInfos.keySet());
        for (MirrorMemberInfoWithRepo mirrorMemberInfo : mirrorMembers) {
            String remoteUrl = mirrorMemberInfo.getRemoteUrl();
            String remoteKey = mirrorMemberInfo.getRemoteKey();
            String localKey = mirrorMemberInfo.getLocalKey();
            // A member without a state is started as PENDING_FS.
            MemberQueueState state = mirrorMemberInfo.getState() == null ? MemberQueueState.PENDING_FS : mirrorMemberInfo.getState();
            System.out.println("Migrating repo: " + localKey + " from: " + remoteUrl);
            // The member's enabled flag is only printed; disabled members are still started.
            System.out.println("Member %s is enabled: %s and with state: %s".formatted(remoteUrl, mirrorMemberInfo.isEnabled(), state));
            // Each distinct member gets exactly one start call; the returned set holds all of
            // them.
            startQueue(remoteUrl, remoteKey, localKey, state);
        }
        return mirrorMembers;
    }
}
