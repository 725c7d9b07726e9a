/*
 * Task fields plus a primitive id, so the id can never be null.
 */
package org.jalrenor.rtfs.dto.tasks;

public record TaskRequest(long id, String repoKey, String sha1, String originUrl) {
}
