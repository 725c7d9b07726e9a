package org.jalrenor.rtfs.common.operators;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.rtfs.common.data.ConfigModel;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;

/**
 * A repo's outcome of a validation run: each validated member's answer, the configuration that
 * negotiation gave, and the failure, if any.
 */
@Getter
public class ResponseInfo {
    @JsonIgnore
    private final Map<FullMember, FederatedResponse> federatedResponsePerMember = new HashMap<>();
    private final ConfigModel config = ConfigModel.builder().build();
    @Setter
    private ErrorInfoModel errorInfo;

    /**
     * The members' answers as JSON gives them, keyed "repoKey@platformUrl".
     */
    @JsonProperty("federatedResponsePerMember")
    Map<String, FederatedResponse> federatedResponsePerMemberKey() {
        return federatedResponsePerMember.entrySet().stream().collect(Collectors.toMap(
                entry -> entry.getKey().getRepoKey() + "@" + entry.getKey().getPlatformUrl(), Map.Entry::getValue));
    }
}
