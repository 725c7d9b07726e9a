package org.jalrenor.rtfs.common.data;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoOperation;

/**
 * A change to a federated repo, as the repository manager asks to validate it: the repo, its
 * members (this platform's own among them), how to validate them and what to negotiate.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FullValidationInfoRequest {
    private String sourceRepoKey;
    private String repoType;
    private RepoOperation repoOperation;
    private Set<FullMember> members;
    private ValidationInfo validationInfo;
    private MetadataNegotiationInfo negotiationInfo;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ValidationInfo {
        /**
         * Else only the members that the repo does not have yet are validated.
         */
        private boolean validateAllMembers;
        /**
         * Else (an import) a member that answers 409 is left out rather than failing the repo.
         */
        private boolean failUponError;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MetadataNegotiationInfo {
        /**
         * The repo's configuration as asked.
         */
        private ConfigModel config;
        /**
         * This platform's metadata.
         */
        private ConfigModel metadataConfig;
        /**
         * The repo's configuration before the change, if any.
         */
        private ConfigModel oldConfig;
        private boolean failUponConflicts;
        private boolean packageNegotiationRequired;
    }
}
