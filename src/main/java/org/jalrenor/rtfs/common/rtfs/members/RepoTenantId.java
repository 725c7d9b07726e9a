/*
 * Identifies a repo by tenant id and repo key together.
 */
package org.jalrenor.rtfs.common.rtfs.members;

public record RepoTenantId(String tenantId, String repoKey) {

}
