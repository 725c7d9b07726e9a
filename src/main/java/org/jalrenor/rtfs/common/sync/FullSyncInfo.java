package org.jalrenor.rtfs.common.sync;

/**
 * Contains information about repository to be synced with remote repository: the remote member's
 * platform is given by its JPD id.
 *
 */
public record FullSyncInfo(String localRepoKey, String jpdId, String remoteRepoKey) {

}
