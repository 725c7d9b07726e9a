/*
 * Adds the source repository's configuration to a base validation context. Key lookup, URL lookup
 * and inconsistency reporting go to that base context, so messages land in its shared map.
 */
package org.jalrenor.rtfs.records.validation;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;

public record MemberValidationContext(
        ValidationContext baseContext,
        FederatedConfigInfo sourceRepo
) {
    public String sourceRepoKey() {
        return baseContext.sourceRepoKey();
    }

    public String remoteUrl() {
        return baseContext.remoteUrl();
    }

    public void addInconsistency(String message) {
        baseContext.addInconsistency(message);
    }
}
