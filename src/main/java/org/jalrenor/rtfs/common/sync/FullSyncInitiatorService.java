package org.jalrenor.rtfs.common.sync;

import java.util.List;

import org.jalrenor.rtfs.common.exception.SyncException;

/**
 * Defines service to force remotely sync repository files between members and self.
 *
 */
public interface FullSyncInitiatorService {

    /**
     * Starts a full sync of localRepoKey to the member at memberUrl, or to every remote member
     * when memberUrl is blank; failures surface as SyncException.
     */
    void runFullSyncOnAllMembers(String localRepoKey, String memberUrl) throws SyncException;

    /**
     * Starts a full sync of localRepoKey to each of the members at the given URLs.
     */
    void runFullSyncOnSpecifiedMembers(String localRepoKey, List<String> targetMembers) throws SyncException;

    void cleanLocalResources() throws SyncException;
}
