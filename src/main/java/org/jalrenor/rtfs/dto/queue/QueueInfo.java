/*
 * Mutable Lombok bean holding a remote URL, a remote repo key and a repo key.
 */
package org.jalrenor.rtfs.dto.queue;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * QueuePosition's no-arg constructor reaches this through an implicit super() call.
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@AllArgsConstructor
@Data
public class QueueInfo {
    private String remoteUrl;
    private String remoteRepoKey;
    private String repoKey;
}
