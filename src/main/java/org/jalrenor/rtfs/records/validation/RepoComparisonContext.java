/*
 * Holds one member plus both the source and remote repository configurations to compare. It
 * forwards remote URL lookup and inconsistency recording to the base context, so findings collect
 * under its source repo key.
 */
package org.jalrenor.rtfs.records.validation;

import org.jalrenor.rtfs.dto.member.ExtendedMirrorMemberInfo;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;

public record RepoComparisonContext(
        ValidationContext baseContext,
        ExtendedMirrorMemberInfo memberInfo,
        FederatedConfigInfo sourceRepo,
        FederatedConfigInfo remoteRepo
) {

    public String remoteUrl() {
        return baseContext.remoteUrl();
    }

    public void addInconsistency(String message) {
        baseContext.addInconsistency(message);
    }
}
