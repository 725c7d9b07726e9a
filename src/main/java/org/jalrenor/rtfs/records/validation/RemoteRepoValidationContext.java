/*
 * Carries a member's details and a map of remote repository configurations alongside a base
 * validation context. It forwards URL lookup and inconsistency reporting to that context, so
 * messages are recorded under the base context's source repo key.
 */
package org.jalrenor.rtfs.records.validation;

import java.util.Map;

import org.jalrenor.rtfs.dto.member.ExtendedMirrorMemberInfo;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;

public record RemoteRepoValidationContext(
        ValidationContext baseContext,
        ExtendedMirrorMemberInfo memberInfo,
        Map<String, FederatedConfigInfo> remoteRepoConfigMap
) {
    public String remoteUrl() {
        return baseContext.remoteUrl();
    }

    public void addInconsistency(String message) {
        baseContext.addInconsistency(message);
    }
}
