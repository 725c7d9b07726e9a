package org.jalrenor.rtfs.common.operators;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.rtfs.common.exception.NegotiationException;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;

/**
 * The outcome of a validation run per source repo key. A repo with an error is skipped by the
 * later steps; its first error is the one kept.
 */
@Getter
public class ResponseHolder {
    /**
     * A configuration that conflicts with the members' metadata.
     */
    private static final int NEGOTIATION_FAILED = 409;

    private final Map<String, ResponseInfo> responseInfoPerRepo = new HashMap<>();

    public boolean hasErrors(String repoKey) {
        ResponseInfo responseInfo = responseInfoPerRepo.get(repoKey);
        return responseInfo != null && responseInfo.getErrorInfo() != null;
    }

    public void addError(String repoKey, String errorMsg, int statusCode) {
        fail(repoKey, new ErrorInfoModel(errorMsg, statusCode, null));
    }

    /**
     * The member's answer is the failure, and the repo fails with it.
     */
    public void addValidationError(String repoKey, String errorMsg, FullMember member, int statusCode) {
        fail(repoKey, new ErrorInfoModel(errorMsg, statusCode, null))
                .getFederatedResponsePerMember().put(member, new FederatedResponse(errorMsg, statusCode));
    }

    public void addNegotiationError(String repoKey, NegotiationException e) {
        fail(repoKey, new ErrorInfoModel(e.getMessage(), NEGOTIATION_FAILED, e.getConflicts()));
    }

    private ResponseInfo fail(String repoKey, ErrorInfoModel errorInfo) {
        ResponseInfo responseInfo = responseInfoPerRepo.computeIfAbsent(repoKey, key -> new ResponseInfo());
        if (responseInfo.getErrorInfo() == null) {
            responseInfo.setErrorInfo(errorInfo);
        }
        return responseInfo;
    }
}
