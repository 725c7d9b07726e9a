/*
 * Holds a local repo key together with a member's remote URL and remote repo key.
 */
package org.jalrenor.rtfs.records;

public record ConciseMember (
        String localRepoKey,
        String remoteUrl,
        String remoteRepoKey
) {}
