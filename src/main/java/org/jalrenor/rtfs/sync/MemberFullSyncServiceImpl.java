/*
 * Runs one full sync between a local repository and one federated member. It waits for the local
 * file list future, downloads the member's file list into a folder for that pair, walks both lists
 * side by side with the visitor registered for that member, and reports the outcome through
 * artifactoryBridge. Visitors are registered through addBidirectionalStreamVisitor and found again
 * by the member's repo key and JPD id. Whatever the outcome, the pair folder and the downloaded
 * list are deleted and the caller's callback runs in a finally block.
 */
package org.jalrenor.rtfs.sync;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.jpd.JpdCacheException;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.StreamedResponse;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.FileListRequest;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.sync.FullSyncInfo;
import org.jalrenor.rtfs.common.utils.FilesHandler;
import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.sync.streamer.BaseStreamer;
import org.jalrenor.rtfs.sync.streamer.FileListStreamerImpl;
import org.jalrenor.rtfs.sync.streamer.FullSyncFileUtil;
import org.jalrenor.rtfs.sync.visitor.DoubleFileListStreamTraversal;
import org.jalrenor.rtfs.sync.visitor.DoubleStreamVisitor;

@Slf4j
@AllArgsConstructor
public class MemberFullSyncServiceImpl implements MemberFullSyncService {

    private final RtfsHttpBridge rtfsHttpBridge;
    private final FilesHandler filesHandler;
    private final ArtifactoryBridge artifactoryBridge;
    private final AppConfigurationProvider appConfigurationProvider;
    private final RemoteJpdManagementService remoteJpdManagementService;
    private final LocalJpdService jpdService;
    /**
     * getDoubleStreamVisitor matches entries by scanning the keys for repo key and JPD id, not by
     * Member equality; put replaces a visitor only for an equal Member key.
     */
    private final Map<Member, DoubleStreamVisitor> mapMemberToBiDirectionalVisitor = new HashMap<>();


    @Override
    public void addBidirectionalStreamVisitor(Member member, DoubleStreamVisitor biDirectionalStreamVisitor) {
        this.mapMemberToBiDirectionalVisitor.put(member, biDirectionalStreamVisitor);
    }

    @Override
    public void runAsyncFullSyncOnSingleMember(Path fullSyncDir, FullSyncInfo fullSyncInfo,
                                               CompletableFuture<FullSyncLocalResult<FullSyncFileRecord>> localFuture, File localSource,
                                               DoubleStreamVisitor doubleStreamVisitor, Runnable callback) {
        // Kept null until created, so the cleanup in the finally block removes only what exists;
        // cleanLocalMemberResources skips null arguments.
        File currentMemberFullSyncDir = null;
        File memberSource = null;
        DoubleFileListStreamTraversal doubleFileListStreamTraversal;
        try {
            currentMemberFullSyncDir = createMemberFullSyncDir(fullSyncDir, fullSyncInfo.localRepoKey(), fullSyncInfo.remoteRepoKey());
            // The member's list is stored inside the pair folder as remoteRepoKey plus
            // -rtfs_no_tenant; for example, remote key libs-remote gives
            // libs-remote-rtfs_no_tenant.
            memberSource = new File(currentMemberFullSyncDir, fullSyncInfo.remoteRepoKey() + "-rtfs_" + "no_tenant");
            // Blocks until the local list is ready and then downloads the member's list into
            // memberSource, so both inputs exist before the traversal reads them.
            finalizeSources(fullSyncInfo, localFuture, memberSource);
            String remoteUrl = remoteJpdManagementService.getJpdConfig(fullSyncInfo.jpdId()).platformUrl();
            doubleFileListStreamTraversal = new DoubleFileListStreamTraversal(fullSyncInfo, remoteUrl);
            DoubleStreamVisitor visitor = finalizeVisitor(fullSyncInfo, remoteUrl);
            doubleFileListStreamTraversal.visit(visitor, localSource, memberSource);
            // Runs after visit returns and hands the traversal's status collector to the visitor
            // for its final step.
            visitor.visitLast(doubleFileListStreamTraversal.getStatusCollector());

        } catch (ArtifactoryFederationException | JpdCacheException e) {
            log.error(e.getMessage());
            artifactoryBridge.sendFullSyncStatus(fullSyncInfo, false);
            return;
        } finally {
            cleanLocalMemberResources(currentMemberFullSyncDir, memberSource);
            // Runs on every path, after cleanup, including exceptions that the catch above does
            // not handle.
            callback.run();
        }
        // Reached only when the try block ends without an exception; the end time is taken after
        // cleanup and the callback, so it includes their duration.
        doubleFileListStreamTraversal.getStatusCollector().setEndTime(System.currentTimeMillis());
        artifactoryBridge.sendFullSyncStatus(fullSyncInfo, true);
    }

    /**
     * Gives the member's visitor the connection details for both sides, with the local URL taken
     * from jpdService under the fixed key rtfs_no_tenant. If no visitor is registered for this
     * repo key and JPD id, it throws SyncException, which stops the sync before any traversal.
     */
    private DoubleStreamVisitor finalizeVisitor(FullSyncInfo fullSyncInfo, String remoteUrl) throws SyncException {
        DoubleStreamVisitor visitor = getDoubleStreamVisitor(fullSyncInfo);
        if (visitor != null) {
            String baseUrl = jpdService.getJpd("rtfs_" + "no_tenant");
            log.info("local url is: {} and remote url is :{}", baseUrl, remoteUrl);
            visitor.setMemberConnectionInfo(MemberConnectionInfo.builder()
                    .localRepoKey(fullSyncInfo.localRepoKey())
                    .remoteUrl(remoteUrl)
                    .localUrl(baseUrl)
                    .remoteRepoKey(fullSyncInfo.remoteRepoKey())
                    .build());
            return visitor;
        }
        String errMsg = String.format("Could not find visitor for full sync with %s in %s",
                fullSyncInfo.remoteRepoKey(), remoteUrl);
        throw new SyncException(errMsg, errMsg);
    }

    /**
     * Returns the visitor of the first registered member whose repo key equals the remote repo key
     * and whose JPD id equals the sync's JPD id, or null when none matches; if several members
     * match, HashMap iteration order decides which one.
     */
    DoubleStreamVisitor getDoubleStreamVisitor(FullSyncInfo info) {
        Optional<Member> optionalMember = mapMemberToBiDirectionalVisitor.keySet().stream()
                .filter(curr -> (curr.getRepoKey().equals(info.remoteRepoKey()) && curr.getJpdId().equals(info.jpdId())))
                .findFirst();
        return optionalMember.map(mapMemberToBiDirectionalVisitor::get).orElse(null);
    }

    /**
     * The local future is checked first, so a failed local list aborts the run before any network
     * request is made for the member's list.
     */
    public void finalizeSources(FullSyncInfo fullSyncInfo, CompletableFuture<FullSyncLocalResult<FullSyncFileRecord>> localFuture,
                                File memberSource)
            throws SyncException, SyncNetworkException {
        finalizeLocalSource(fullSyncInfo, localFuture);
        finalizeMemberSource(fullSyncInfo, new FileListStreamerImpl(), memberSource);
    }

    void finalizeMemberSource(FullSyncInfo fullSyncInfo, BaseStreamer streamer, File memberSource)
            throws SyncException, SyncNetworkException {
        FileListRequest fileListRequest = FileListRequest.builder().repoKey(fullSyncInfo.remoteRepoKey())
                .remoteUrl(getRemoteJpdUrl(fullSyncInfo)).build();
        // try-with-resources closes the streamed response whether writing succeeds or throws, and
        // an IOException from reading or writing is wrapped in SyncException.
        try (StreamedResponse response = rtfsHttpBridge.sendFileListRequest(fileListRequest)) {
            log.debug("Started preparing remote file");
            FullSyncFileUtil.writeToFile(memberSource, response.getStream(), streamer,
                    appConfigurationProvider.getDataDir());
            log.debug("Finished Preparing remote file");
        } catch (IOException e) {
            throw new SyncException("Failed to handle remote stream and prepare remote source file list",
                    "Failed to handle remote stream and prepare remote source file list", e);
        }
    }

    @VisibleForTesting
    String getRemoteJpdUrl(FullSyncInfo fullSyncInfo) throws SyncException {
        try {
            return remoteJpdManagementService.getJpdConfig(fullSyncInfo.jpdId()).platformUrl();
        } catch (JpdManagementException e) {
            throw new SyncException("Failed to handle remote stream due to: " + e.getInternalMessage(),
                    "Failed to handle remote stream due to: " + e.getPublicMessage(), e);
        }
    }

    /**
     * Only waits for and checks the local result; it is inspected just for a recorded throwable,
     * since the traversal later reads the local list from localSource.
     */
    void finalizeLocalSource(FullSyncInfo fullSyncInfo, CompletableFuture<FullSyncLocalResult<FullSyncFileRecord>> localFuture)
            throws SyncException {
        String internalMessage = String.format("Failed to get local file list result during full sync with jpd %s", fullSyncInfo.jpdId());
        try {
            // Blocks with no timeout until the local file list task completes.
            FullSyncLocalResult<FullSyncFileRecord> result = localFuture.get();
            Optional<Throwable> throwable = result.throwableOptional();
            // A local task that completed normally but recorded a failure still aborts the sync.
            if (throwable.isPresent()) {
                throw new SyncException(internalMessage, internalMessage, throwable.get());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so callers higher up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new SyncException(internalMessage, internalMessage, e);
        } catch (ExecutionException e) {
            throw new SyncException(internalMessage, internalMessage, e);
        }
    }

    /**
     * Deletes the member's file list and the member's full sync folder.
     * If deleting one of them fails, the failure is only logged; no exception is thrown and the deletion goes on.
     */
    public void cleanLocalMemberResources(File currentMemberFullSyncDir, File memberSource) {
        try {
            if (memberSource != null) {
                filesHandler.deleteIfExists(memberSource.toPath());
            }
        } catch (IOException e) {
            log.error("Failed to delete {} due to {}", memberSource.toPath(), e.getMessage());
        }
        // Without a pair folder there is nothing more to remove, and the trace log is skipped as
        // well.
        if (currentMemberFullSyncDir == null) {
            return;
        }
        try {
            filesHandler.deleteIfExists(currentMemberFullSyncDir.toPath());
        } catch (IOException e) {
            log.error("Failed to delete {} due to {}", currentMemberFullSyncDir.toPath(), e.getMessage());
        }
        log.trace("Finished deleting files related to full sync: {}", currentMemberFullSyncDir.getName());
    }

    protected File createMemberFullSyncDir(Path fullSyncPath, String localRepoKey, String remoteRepoKey) throws SyncException {
        // The folder name joins both keys; for example, local libs and remote libs-remote give
        // libs-to-libs-remote under fullSyncPath, so each pair gets its own folder.
        Path currentFullSyncPath = fullSyncPath.resolve(localRepoKey + "-to-" + remoteRepoKey);
        try {
            filesHandler.forceMkdir(currentFullSyncPath.toFile());
        } catch (IOException e) {
            String msg = String.format("Failed creating full sync folder during full sync from %s" +
                    "to %s, stopping...", localRepoKey, remoteRepoKey);
            log.error(msg, e);
            // The first message carries the detail and the stop notice, while the second is a
            // shorter summary.
            throw new SyncException(msg, String.format("Full sync failed from %s to %s", localRepoKey, remoteRepoKey), e);
        }
        return currentFullSyncPath.toFile();
    }
}
