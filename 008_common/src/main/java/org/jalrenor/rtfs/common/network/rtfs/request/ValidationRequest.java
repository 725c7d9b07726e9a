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
     * Every field is a reference type, so any field the builder or no-args constructor leaves
     * unset stays null.
     */
    private Long time;
    private String repoType;
    private String requestedValidationKey;
    private String requestedValidationRemoteUrl;
    private String requiredValidationRemoteUrl;
    private String requiredValidationKey;
}
