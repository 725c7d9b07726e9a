package org.jalrenor.rtfs.common.sync;

import org.jalrenor.rtfs.common.exception.SyncException;

/**
 * Defines service to force remotely sync repository files between members and self.
 *
 */
public interface FullSyncInitiatorService {

    /**
     * Starts a full sync against remoteRepoKey at remoteUrl on every member; failures surface as
     * SyncException.
     */
    void runFullSyncOnAllMembers(String remoteUrl, String remoteRepoKey) throws SyncException;
}
