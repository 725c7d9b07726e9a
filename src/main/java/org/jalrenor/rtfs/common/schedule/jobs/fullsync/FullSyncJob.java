/*
 * Runs as a Quartz job. If full sync is switched off, it returns at once. Otherwise it reads every
 * PENDING_FS member state, turns each member into a URL on its platform, and groups the URLs by
 * the state's repo key. It then hands each group to the initiator service in a separate call. URL
 * resolution finishes for all members before the first sync call is made.
 */
package org.jalrenor.rtfs.common.schedule.jobs.fullsync;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.event.service.FullSyncStateService;
import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.state.MemberState;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.rtfs.common.schedule.job.JobCommand;
import org.jalrenor.rtfs.common.schedule.job.JobConfig;
import org.jalrenor.rtfs.common.schedule.job.JobName;
import org.jalrenor.rtfs.common.schedule.jobs.fullsync.exception.FullSyncJobException;
import org.jalrenor.rtfs.common.sync.FullSyncInitiatorService;
import org.jalrenor.rtfs.common.utils.HttpUtils;
import org.quartz.JobExecutionContext;

/**
 * Starts a full sync of each repo to its members whose state is PENDING_FS, one call per repo with
 * the URLs of its members (<platform URL>/artifactory/<member's repo key>).
 */
@Slf4j
@RequiredArgsConstructor
@JobConfig(
        jobName = JobName.FULL_SYNC,
        description = "full sync job"
)
public class FullSyncJob extends JobCommand {

    private final FullSyncStateService fullSyncStateService;
    private final MemberStateDao memberStateDao;
    private final FullSyncInitiatorService fullSyncInitiatorService;
    private final RemoteJpdManagementService remoteJpdManagementService;

    /**
     * A member whose platform is unknown stops the run before any sync starts; a repo whose sync
     * cannot start is logged, and the other repos go on.
     */
    @Override
    protected void doExecute(JobExecutionContext context) throws SyncException, MemberStateException {
        if (!fullSyncStateService.isFullSyncEnabled()) {
            log.debug("Full sync is disabled, pending members wait");
            return;
        }
        // LinkedHashMap keeps the repos in the order their first pending state was read, which is
        // the order their syncs start.
        Map<String, List<String>> memberUrlsPerRepo = new LinkedHashMap<>();
        for (MemberState state : memberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, null)) {
            String memberUrl = getMemberUrl(state.getMember());
            // For example, states (A, m1), (B, m2), (A, m3) give {A: [u1, u3], B: [u2]}. The key
            // is the local repo key, while each URL carries the member's own repo key. Duplicate
            // URLs are not removed.
            memberUrlsPerRepo.computeIfAbsent(state.getRepoTenantId().repoKey(), repoKey -> new ArrayList<>()).add(memberUrl);
        }
        for (Map.Entry<String, List<String>> repoMembers : memberUrlsPerRepo.entrySet()) {
            try {
                log.info("Starting full sync of {} to its pending members {}", repoMembers.getKey(), repoMembers.getValue());
                fullSyncInitiatorService.runFullSyncOnSpecifiedMembers(repoMembers.getKey(), repoMembers.getValue());
            } catch (SyncException e) {
                // Only the internal message is logged here, and the next repo is tried.
                log.error("Failed to start the full sync of {}: {}", repoMembers.getKey(), e.getInternalMessage());
            }
        }
    }

    private String getMemberUrl(Member member) throws FullSyncJobException {
        try {
            String platformUrl = remoteJpdManagementService.getJpdConfig(member.getJpdId()).platformUrl();
            return HttpUtils.getPlatformUrl(platformUrl) + "/artifactory/" + member.getRepoKey();
        } catch (JpdManagementException e) {
            String message = "Failed to get the platform of member " + member.getRepoKey() + " of jpd " + member.getJpdId();
            // The internal message carries the cause's detail, and the public message leaves it
            // out.
            throw new FullSyncJobException(message + ": " + e.getInternalMessage(), message, e);
        } catch (URISyntaxException e) {
            String message = "Invalid platform URL of member " + member.getRepoKey() + " of jpd " + member.getJpdId();
            // HttpUtils throws this for a malformed URL or one with no scheme or host.
            throw new FullSyncJobException(message + ": " + e.getMessage(), message, e);
        }
    }
}
