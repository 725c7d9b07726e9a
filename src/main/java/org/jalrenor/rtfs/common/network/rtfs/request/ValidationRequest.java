package org.jalrenor.rtfs.common.network.rtfs.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ValidationRequest {
    /**
     * Every field but importInProgress is a reference type, so any of them that the builder or
     * no-args constructor leaves unset stays null.
     */
    private Long time;
    private String repoType;
    private String requestedValidationKey;
    private String requestedValidationRemoteUrl;
    private String requiredValidationRemoteUrl;
    private String requiredValidationKey;
    /**
     * The requester imports an existing federation, so the required repo may already be in it.
     */
    private boolean importInProgress;
}
