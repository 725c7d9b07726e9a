/*
 * Pairs a repo-tenant id with the ids of its members.
 */
package org.jalrenor.rtfs.common.rtfs.members;

import java.util.Collection;

public record Repo(RepoTenantId repoTenantId, Collection<MemberId> membersIds) {
}
