package org.jalrenor.rtfs.logic.validation;

import java.util.List;

import org.jalrenor.rtfs.common.data.FullValidationInfoRequest;
import org.jalrenor.rtfs.common.data.ValidationRequest;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.operators.ResponseHolder;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;

/**
 * A service to initiate a validation request.
 */
public interface ValidationInitiatorService {
    /**
     * Validates federation connectivity between the local repo and a remote repo
     * and returns a response entity containing the result of the process.
     *
     * @param validationRequest represent a request to validate the local repo against a remote repo
     * @return response entity containing the result of the operation
     */
    FederatedResponse performValidation(ValidationRequest validationRequest) throws ValidationException;

    /**
     * Runs the full validation chain over the given requests and returns the responses collected
     * per repo. Unlike performValidation, it does not target a single remote member.
     */
    ResponseHolder runFullValidationProcess(List<FullValidationInfoRequest> interceptorInfos) throws ValidationException;
}
