/*
 * Imports repository configurations into RTFS and then sets each member's queue status in one run,
 * without enabling RTFS. startMigration fetches configs from the Artifactory bridge and passes the
 * full list, with no stateful filtering, to the inherited batch import. It then calls this class's
 * migrateQueues with a last id of 0. Because isRtfsEnabled returns false, a failed queue status
 * call does not disable RTFS.
 */
package org.jalrenor.rtfs.migrations;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.exceptions.MigrationException;
import org.jalrenor.rtfs.records.ConciseMember;
import org.jalrenor.rtfs.records.MigrationConfiguration;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extends the RtToRtfsMigration class and imports the repository configurations
 * into RTFS, then sets the queue status of every member, without enabling RTFS.
 */
public class RtfsImportConfigMigration extends RtToRtfsMigration {
    private static final Logger log = LoggerFactory.getLogger(RtfsImportConfigMigration.class);

    public RtfsImportConfigMigration(MigrationConfiguration migrationConfiguration) {
        super(migrationConfiguration);
    }

    @Override
    protected boolean isRtfsEnabled() {
        return false;
    }

    @Override
    public void startMigration() throws MigrationException {
        Instant now = Instant.now();
        log.info("Starting import config for: {} at: {}", rtUrl, now.toEpochMilli());
        // Not wrapped in a try, so a failure fetching the configs leaves startMigration before any
        // import.
        List<FederatedConfigInfo> reposConfiguration = artifactoryBridge.getReposConfiguration();

        // Both return values are ignored. Import failures show only through hadErrors and the
        // logs, and queue status is still set for every fetched config, including those in a
        // failed import batch.
        importRTFSConfig(reposConfiguration, importBatchesSize);
        migrateQueues(reposConfiguration, 0L);

        Duration between = Duration.between(now, Instant.now());
        log.info("Done import config for {} in {} seconds", rtUrl, between.toSeconds());
    }

    @Override
    protected Set<MirrorMemberInfoWithRepo> migrateQueues(Collection<FederatedConfigInfo> federatedConfigInfos, Long lastIdInSystem) {
        // Map each member of every FederatedConfigInfo to a MirrorMemberInfoWithRepo with a lastEventId
        Map<MirrorMemberInfoWithRepo, Long> mirrorMemberInfos = federatedConfigInfos.stream()
                .flatMap(federatedConfigInfo -> federatedConfigInfo.getMembers().stream().map(mirrorMemberInfo1 -> new MirrorMemberInfoWithRepo(federatedConfigInfo.getRepoKey(), mirrorMemberInfo1)).toList().stream())
                .collect(Collectors.toMap(mirrorMemberInfoWithRepo -> mirrorMemberInfoWithRepo, mirrorMemberInfoWithRepo -> -1L)); // Default each MirrorMemberInfoWithRepo to -1

        // Collectors.toMap throws IllegalStateException when two members produce equal
        // MirrorMemberInfoWithRepo keys, and that exception leaves this method before any queue
        // status is set.
        log.info("Size of mirrorMemberInfos: {}", mirrorMemberInfos.size());
        // A copy of the keys from which nothing is removed, so the returned set lists every member
        // whether or not its status call succeeded.
        Set<MirrorMemberInfoWithRepo> successful = new HashSet<>(mirrorMemberInfos.keySet());
        // Iterate through all MirrorMemberInfoWithRepo options and set the queue status of each
        for (MirrorMemberInfoWithRepo mirrorMemberInfo : successful) {
            String remoteUrl = mirrorMemberInfo.getRemoteUrl();
            String localKey = mirrorMemberInfo.getLocalKey();
            // A member with no recorded queue state is set to PENDING_FS; otherwise its existing
            // state is set again.
            MemberQueueState state = mirrorMemberInfo.getMemberQueueState() == null ? MemberQueueState.PENDING_FS : mirrorMemberInfo.getMemberQueueState();
            log.info("Migrating repo: {} from: {}", localKey, remoteUrl);
            log.info("Member {} is enabled: {} and with state: {}", remoteUrl, mirrorMemberInfo.isEnabled(), state);
            try {
                this.startQueue(mirrorMemberInfo.getConciseMember(), state);
            } catch (MigrationException e) {
                // Only the message is logged and the loop continues, so one failing member does
                // not stop the rest.
                log.error(e.getMessage());
            }
        }

        return successful;
    }

    private void startQueue(ConciseMember conciseMember, MemberQueueState state) throws MigrationException {
        try {
            rtfsBridge.setQueueStatus(conciseMember, state);
        } catch (Exception e) {
            // Disables RTFS before rethrowing, only when this migration enables it.
            if (isRtfsEnabled()) {
                artifactoryBridge.enableRTFS(false);
            }
            log.error("Migration failed. Please run the revert migration to be back to normal", e);
            throw new MigrationException(e.getMessage(), e);
        }
    }

}
