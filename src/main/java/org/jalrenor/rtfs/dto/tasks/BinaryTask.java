/*
 * Names a binary by repo key, SHA-1 and origin URL, with a nullable insert time.
 */
package org.jalrenor.rtfs.dto.tasks;

import javax.annotation.Nullable;

public record BinaryTask(String repoKey, String sha1, String originUrl, @Nullable Long insertTime) {
    /**
     * Sets insertTime to the current epoch milliseconds.
     */
    public BinaryTask(String repoKey, String sha1, String originUrl) {
        this(repoKey, sha1, originUrl, System.currentTimeMillis());
    }
}
