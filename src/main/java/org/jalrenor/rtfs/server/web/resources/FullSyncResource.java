package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.InputStream;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.data.FullSyncRequest;
import org.jalrenor.rtfs.common.data.FullSyncResponse;
import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.FileListRequest;
import org.jalrenor.rtfs.common.sync.FullSyncInitiatorService;
import org.jalrenor.rtfs.common.sync.FullSyncResponderService;
import org.springframework.stereotype.Component;

/**
 * Full sync: from this platform's repository manager, a repo to sync to its members, and from
 * another member's service, the file list of a repo here.
 */
@Component
@Path("v1")
@Consumes(MediaType.APPLICATION_JSON)
@RequiredArgsConstructor
public class FullSyncResource {

    private final FullSyncInitiatorService fullSyncInitiatorService;
    private final FullSyncResponderService fullSyncResponderService;

    /**
     * Starts the sync of the repo to the member at targetMemberUrl (<platform URL>/artifactory/<repo>),
     * or to all its remote members when that is blank; the syncs go on after the answer.
     */
    @POST
    @Path("full-sync")
    @Produces(MediaType.APPLICATION_JSON)
    public FullSyncResponse runFullSync(FullSyncRequest request) throws SyncException {
        fullSyncInitiatorService.runFullSyncOnAllMembers(request.localRepoKey(), request.targetMemberUrl());
        return new FullSyncResponse("Full sync of " + request.localRepoKey() + " started");
    }

    /**
     * The repo's sorted file list, streamed; Jersey closes the stream once it is sent.
     */
    @POST
    @Path(RtfsHttpBridge.OperationScopes.FILE_LIST)
    @Produces(MediaType.APPLICATION_JSON)
    public InputStream getFileList(FileListRequest request) throws SyncException {
        return fullSyncResponderService.getFileList(request);
    }
}
