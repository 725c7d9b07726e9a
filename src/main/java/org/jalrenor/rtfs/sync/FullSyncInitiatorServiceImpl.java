/*
 * Starts full syncs from a local repository toward selected remote members, after resolving those
 * targets through the member management service. Each run starts one asynchronous build of the
 * local file list, which all targets share. Each target is registered in the record service's
 * initiator in-use map under the local source name and gets its own visitor bean from the Spring
 * context. It is then handed to the member full sync service along with a runnable that removes
 * that registration. Member URLs from callers are parsed into a repo key and a JPD id and matched
 * ignoring case. cleanLocalResources deletes the local source file of the latest run.
 */
package org.jalrenor.rtfs.sync;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.jpd.JpdConfig;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.sync.FullSyncInfo;
import org.jalrenor.rtfs.common.sync.FullSyncInitiatorService;
import org.jalrenor.rtfs.common.utils.FilesHandler;
import org.jalrenor.rtfs.common.utils.HttpUtils;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.logic.members.MemberManagementService;
import org.jalrenor.rtfs.sync.streamer.FullSyncFileUtil;
import org.jalrenor.rtfs.sync.visitor.BidirectionalStreamVisitor;
import org.springframework.context.ApplicationContext;

/**
 * fullSyncDir and localSource are reassigned on every run. Cleanup reads them later, so it
 * reflects the most recent run; each removal runnable keeps the name of its own run's list.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@RequiredArgsConstructor
@Slf4j
public class FullSyncInitiatorServiceImpl implements FullSyncInitiatorService {

    private final AppConfigurationProvider appConfigurationProvider;
    @Getter
    private File fullSyncDir;
    @Getter
    private File localSource;
    private final FilesHandler filesHandler;
    private final MemberFullSyncService memberFullSyncService;
    private final Executor fullSyncThreadPoolExecutor;
    private final FullSyncLocalRecordService fullSyncRecordService;
    private final MemberManagementService memberManagementService;
    private final ApplicationContext applicationContext;
    private final RemoteJpdManagementService remoteJpdManagementService;


    @Override
    public void runFullSyncOnAllMembers(String localRepoKey, String memberUrl) throws SyncException {
        try {
            // Member management failures become a SyncException, while SyncExceptions from target
            // resolution, such as an unmatched member, pass through unchanged.
            runFullSyncOnMembers(localRepoKey, getTargetMembers(localRepoKey, memberUrl));
        } catch (MembersManagementException e) {
            handleMemberManagementError(localRepoKey, e);
        }
    }

    @Override
    public void runFullSyncOnSpecifiedMembers(String localRepoKey, List<String> targetMembers) throws SyncException {
        try {
            runFullSyncOnMembers(localRepoKey, getTargetMembers(localRepoKey, targetMembers));
        } catch (MembersManagementException e) {
            handleMemberManagementError(localRepoKey, e);
        }
    }

    /**
     * The same formatted text serves as both the internal and the public message, so the caller
     * sees the repo key, while the cause's internal message is logged only at debug level.
     */
    private static void handleMemberManagementError(String localRepoKey, MembersManagementException e) throws SyncException {
        String errMsg = String.format("Failed to get member related to repo:%s", localRepoKey);
        log.error("Failed to get Members: {}", errMsg);
        log.debug("{}", e.getInternalMessage(), e);
        throw new SyncException(errMsg, errMsg, e);
    }

    /**
     * Every requested URL must match some remote member, or nothing runs; a URL that fails parsing
     * or JPD lookup maps to null and matches nothing. An empty list passes the check and yields an
     * empty set, so the run creates the directory and starts the local build with no member to
     * sync.
     */
    @VisibleForTesting
    protected Set<Member> getTargetMembers(String localRepoKey, List<String> targetMembers)
            throws MembersManagementException, SyncException {
        Set<Member> allRemoteMembers = memberManagementService.getRemoteMembers(new RepoTenantId("rtfs_no_tenant", localRepoKey));
        boolean allTargetMembersExist = targetMembers.stream().allMatch(targetMember -> allRemoteMembers.stream()
                .anyMatch(remoteMember -> checkIfInputMemberIsTheCurrentRemoteMember(getInputMember(targetMember), remoteMember)));
        if (!allTargetMembersExist) {
            String message = "Not all target members can be associated with repository " + localRepoKey;
            throw new SyncException(message, message);
        }
        // Returns the remote member objects rather than the parsed inputs, so each remote member
        // appears at most once, however many URLs match it.
        return allRemoteMembers.stream().filter(remoteMember -> targetMembers.stream().anyMatch(
                targetMember -> checkIfInputMemberIsTheCurrentRemoteMember(getInputMember(targetMember), remoteMember)))
                .collect(Collectors.toSet());
    }

    private void runFullSyncOnMembers(String localRepoKey, Set<Member> targetRemoteMembers) throws SyncException {

        // Both fields are reassigned before any member is scheduled, because the per-member steps
        // and the removal runnables read them.
        fullSyncDir = FullSyncFileUtil.createFullSyncDirIfNeeded(appConfigurationProvider, filesHandler);
        localSource = new File(fullSyncDir, localRepoKey + "-rtfs_no_tenant");
        log.debug("Added {} to initiatorFileListsInUse", localSource.getName());

        // One future serves all targets, so the local file list is queried and uploaded once per
        // run, however many members are synced.
        CompletableFuture<FullSyncLocalResult<FullSyncFileRecord>> localFuture =
                CompletableFuture.supplyAsync(() -> fullSyncRecordService.prepareAsyncLocalRecord(localRepoKey), fullSyncThreadPoolExecutor);
        targetRemoteMembers.forEach(remoteMember -> {
            // Registering before the member is scheduled keeps the pair present until that
            // member's removal runnable runs.
            fullSyncRecordService.getInitiatorFileListsInUse().put(localSource.getName(), remoteMember.getJpdId());
            prepareSingleMemberForFullSync(localRepoKey, localFuture, remoteMember);
        });
    }

    private Set<Member> getTargetMembers(String localRepoKey, String memberUrl) throws MembersManagementException, SyncException {
        Set<Member> allRemoteMembers = memberManagementService.getRemoteMembers(new RepoTenantId("rtfs_no_tenant", localRepoKey));
        // A blank URL selects every remote member; otherwise only members matching the parsed URL
        // are kept. With no remote members, or with a URL on an unknown JPD, the set is empty and
        // the SyncException names both the URL and the repo.
        Set<Member> targetRemoteMembers = StringUtils.isBlank(memberUrl) ? allRemoteMembers : allRemoteMembers.stream()
                .filter(remoteMember -> checkIfInputMemberIsTheCurrentRemoteMember(getInputMember(memberUrl), remoteMember))
                .collect(Collectors.toSet());
        if (targetRemoteMembers.isEmpty()) {
            String message = "Target member '" + memberUrl + "' is invalid, or could not be associated with repository: '" + localRepoKey + "'";
            throw new SyncException(message, message);
        }
        return targetRemoteMembers;
    }

    private void prepareSingleMemberForFullSync(String localRepoKey,
                                                CompletableFuture<FullSyncLocalResult<FullSyncFileRecord>> localFuture,
                                                Member remoteMember) {
        fullSyncRecordService.getInitiatorFileListsInUse().put(localSource.getName(), remoteMember.getJpdId());
        FullSyncInfo fullSyncInfo = new FullSyncInfo(localRepoKey, remoteMember.getJpdId(), remoteMember.getRepoKey());
        // A visitor is fetched from the context for each member, registered with the sync service
        // under that member, and also passed to the run call.
        BidirectionalStreamVisitor bidirectionalStreamVisitor = applicationContext
                .getBean("bidirectionalStreamVisitor", BidirectionalStreamVisitor.class);
        memberFullSyncService.addBidirectionalStreamVisitor(remoteMember, bidirectionalStreamVisitor);
        memberFullSyncService.runAsyncFullSyncOnSingleMember(fullSyncDir.toPath(), fullSyncInfo, localFuture,
                localSource, bidirectionalStreamVisitor, getRemoveMemberFromInUseMapRunnable(fullSyncInfo));
    }

    private Runnable getRemoveMemberFromInUseMapRunnable(FullSyncInfo fullSyncInfo) {
        String localSourceName = localSource.getName();
        // remove(key, value) drops only this member's pair, so other members on the same list stay
        // registered.
        return () -> fullSyncRecordService.getInitiatorFileListsInUse().remove(localSourceName, fullSyncInfo.jpdId());
    }

    /**
     * A null input, coming from a URL that failed parsing or lookup, never matches; otherwise the
     * repo key and the JPD id must both match, ignoring case.
     */
    private boolean checkIfInputMemberIsTheCurrentRemoteMember(Member inputMember, Member remoteMember) {
        return inputMember != null &&
                remoteMember.getRepoKey().equalsIgnoreCase(inputMember.getRepoKey()) &&
                remoteMember.getJpdId().equalsIgnoreCase(inputMember.getJpdId());
    }

    private Member getInputMember(String memberUrl) {
        // A null or empty URL yields null, and so does any URL rejected by validateInputMember;
        // callers treat that as matching no member.
        if (com.amazonaws.util.StringUtils.isNullOrEmpty(memberUrl)) {
            return null;
        }

        try {
            return validateInputMember(memberUrl);
        } catch (SyncException e) {
            log.debug("Input member '{}' could not be validated", memberUrl);
            return null;
        }
    }


    private Member validateInputMember(String memberUrlFromInput) throws SyncException {
        if (isMemberUrlNotValid(memberUrlFromInput)) {
            String internalMessage = String.format("Given input member is not valid: %s", memberUrlFromInput);
            throw new SyncException(internalMessage, internalMessage);
        }

        // Splits at the last slash: "http://h/artifactory/libs" gives repo key "libs", and the
        // platform URL of the JPD, "http://h". An unknown platform URL yields null.
        String repoKey = memberUrlFromInput.substring(memberUrlFromInput.lastIndexOf("/") + 1);
        String platformUrl;
        try {
            platformUrl = HttpUtils.getPlatformUrl(memberUrlFromInput);
        } catch (URISyntaxException e) {
            // URI errors become a SyncException, which getInputMember turns into null.
            throw new SyncException(e.getMessage(), e.getMessage());
        }
        Optional<JpdConfig> jpdConfigByURL = remoteJpdManagementService.getJpdConfigByURL(platformUrl);
        return jpdConfigByURL.map(jpdConfig -> new Member(repoKey, jpdConfig.id())).orElse(null);
    }

    private boolean isMemberUrlNotValid(String memberUrlFromInput) {
        // The URL is invalid when it has no slash, no "/artifactory" substring, or a last segment
        // equal to artifactory, ignoring case.
        int lastIndexOfSlashInMemberUrl = memberUrlFromInput.lastIndexOf("/");
        return lastIndexOfSlashInMemberUrl == -1
                || !memberUrlFromInput.contains("/artifactory")
                || memberUrlFromInput.substring(lastIndexOfSlashInMemberUrl + 1).equalsIgnoreCase("artifactory");
    }

    @Override
    public void cleanLocalResources() throws SyncException {
        try {
            filesHandler.deleteIfExists(getLocalSource().toPath());
        } catch (IOException e) {
            String msg = String.format("Failed deleting local source %s during full sync", localSource.getAbsolutePath());
            throw new SyncException(msg, msg, e);
        }
    }

}
