package org.jalrenor.rtfs.common.sync;

/**
 * Contains information about repository to be synced with remote repository.
 *
 */
public record FullSyncInfo(String localRepoKey, String remoteUrl, String remoteRepoKey) {

}
