/*
 * Serves a repository's locally prepared file list as a stream to a peer that requests it during
 * full sync, and marks that list as in use in the set held by the shared record service. The mark
 * is added before the file is prepared. It is dropped in the finally block whenever no stream is
 * handed back. Once a stream is returned, removal is left to the runnable that is passed to the
 * stream wrapper.
 */
package org.jalrenor.rtfs.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.network.rtfs.request.FileListRequest;
import org.jalrenor.rtfs.common.rtfs.streamers.CallbackInputStream;
import org.jalrenor.rtfs.common.sync.FullSyncResponderService;

@Slf4j
public class FullSyncResponderServiceImp implements FullSyncResponderService {

    private final FullSyncLocalRecordService fullSyncRecordService;

    public FullSyncResponderServiceImp(FullSyncLocalRecordService fullSyncRecordService) {
        this.fullSyncRecordService = fullSyncRecordService;
    }

    @Override
    @SuppressWarnings("squid:S2095")
    public InputStream getFileList(FileListRequest request) throws SyncException {
        fullSyncRecordService.getResponderFileListsInUse().add(request.getRepoKey() + "-rtfs_no_tenant");
        log.debug("Added {} to responderFileListsInUse", request.getRepoKey() + "-rtfs_no_tenant");
        // Set to true only after the wrapper is built, so any exception from preparing or opening
        // the file leaves it false, and the finally block then removes the mark, even for runtime
        // exceptions the catch does not handle.
        boolean streaming = false;
        try {
            File fileList = fullSyncRecordService.prepareLocalRecord(request.getRepoKey());
            InputStream stream = new CallbackInputStream(new FileInputStream(fileList), finalizeStreamingFileList(request, fileList));
            streaming = true;
            return stream;
        } catch (FileNotFoundException e) {
            String msg = String.format("Failed to find file during full sync for repo %s", request.getRepoKey());
            throw new SyncException(e.getMessage(), msg, e);
        } finally {
            if (!streaming) {
                fullSyncRecordService.getResponderFileListsInUse().remove(request.getRepoKey() + "-rtfs_no_tenant");
            }
        }
    }

    @NotNull
    private Runnable finalizeStreamingFileList(FileListRequest request, File fileList) {
        return () -> {
            fullSyncRecordService.getResponderFileListsInUse().remove(fileList.getName());
            log.debug("Removed {} from responderFileListsInUse", request.getRepoKey() + "-rtfs_no_tenant");
        };
    }

}
