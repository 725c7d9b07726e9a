/*
 * Runs federation validation through a fixed chain of config-change operators that the constructor
 * builds once and every call shares. runFullValidationProcess passes the same request list through
 * all four operators in list order: members, validation, metadata fetch, then metadata
 * negotiation, all writing to one ResponseHolder and ValidationContext. performValidation runs
 * only the ValidationOperator on a single-member request and turns the result stored for the local
 * repo into a FederatedResponse.
 */
package org.jalrenor.rtfs.logic.validation;

import java.net.URISyntaxException;
import java.time.Clock;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.data.FullValidationInfoRequest;
import org.jalrenor.rtfs.common.data.ValidationRequest;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.operators.ErrorInfoModel;
import org.jalrenor.rtfs.common.operators.FederatedConfigChangeOperator;
import org.jalrenor.rtfs.common.operators.ResponseHolder;
import org.jalrenor.rtfs.common.operators.ResponseInfo;
import org.jalrenor.rtfs.common.operators.ValidationContext;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.common.utils.HttpUtils;
import org.jalrenor.rtfs.logic.members.MemberManagementService;
import org.jalrenor.rtfs.logic.operators.MembersOperator;
import org.jalrenor.rtfs.logic.operators.MetadataFetcherOperator;
import org.jalrenor.rtfs.logic.operators.MetadataNegotiatorOperator;
import org.jalrenor.rtfs.logic.operators.ValidationOperator;

@Slf4j
public class ValidationInitiatorServiceImpl implements ValidationInitiatorService {
    /**
     * The order of this list is the order in which runFullValidationProcess invokes the operators
     * on shared state, so later operators see what earlier ones wrote into the holder and context.
     */
    private final List<FederatedConfigChangeOperator> configChangeOperators;

    public ValidationInitiatorServiceImpl(RtfsHttpBridge rtfsHttpBridge,
                                          MemberManagementService memberManagementService,
                                          LocalJpdService localJpdService,
                                          Clock clock) {

        configChangeOperators = List.of(
                new MembersOperator(localJpdService),
                new ValidationOperator(rtfsHttpBridge, memberManagementService, localJpdService, clock),
                new MetadataFetcherOperator(rtfsHttpBridge),
                new MetadataNegotiatorOperator(memberManagementService));
    }

    @Override
    public FederatedResponse performValidation(ValidationRequest validationRequest)
            throws ValidationException {
        try {
            // Normalising the remote URL may throw URISyntaxException, which is answered with a
            // 400 response rather than an exception.
            String formattedRemoteUrl = HttpUtils.getPlatformUrl(validationRequest.remoteUrl());
            ResponseHolder context = new ResponseHolder();
            FullMember member = new FullMember(validationRequest.remoteRepoKey(), formattedRemoteUrl);
            // Only the validation step runs here and the other operators are skipped. The
            // constructor's list holds a ValidationOperator, so the orElseThrow branch is only a
            // guard.
            FederatedConfigChangeOperator validationInterceptor = configChangeOperators.stream()
                    .filter(ValidationOperator.class::isInstance)
                    .findFirst()
                    .orElseThrow(() -> new ValidationException("Failed to found validation interceptor","Failed to run validation",500));
            // The request wraps one member, asks for every member to be validated and for the
            // operator to fail on error. It is tagged with the local repo key and repo type so the
            // result can be read back below.
            validationInterceptor.operate(List.of(FullValidationInfoRequest.builder()
                                                                           .members(Set.of(member))
                                                                           .validationInfo(FullValidationInfoRequest.ValidationInfo.builder()
                                                                                                                                   .validateAllMembers(true)
                                                                                                                                   .failUponError(true)
                                                                                                                                   .build())
                                                                           .sourceRepoKey(validationRequest.localRepoKey())
                                                                           .repoType(validationRequest.repoType())
                                                                           .build()),
                                          context,
                                          new ValidationContext());
            // Results are recorded per source repo, so the entry is looked up by the local repo
            // key. An error recorded there takes precedence over any per-member response.
            ResponseInfo responseInfo = context.getResponseInfoPerRepo().get(validationRequest.localRepoKey());
            ErrorInfoModel errorInfo = responseInfo.getErrorInfo();
            if (errorInfo != null) {
                return new FederatedResponse(errorInfo.getErrorMsg(), errorInfo.getStatusCode());
            } else {
                // The per-member map is read with the same FullMember instance that was built
                // above and sent to the operator.
                return responseInfo.getFederatedResponsePerMember().get(member);
            }
        } catch (URISyntaxException e) {
            String publicMessage = String.format("Error parsing url: %s", validationRequest.remoteUrl());
            String errorMessage = String.format("%s due to: %s", publicMessage, e.getMessage());
            log.error(errorMessage);
            return new FederatedResponse(publicMessage, 400);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new ValidationException(e.getMessage(), e.getMessage(), 500);
        }
    }

    @Override
    public ResponseHolder runFullValidationProcess(List<FullValidationInfoRequest> interceptorInfos) {
        ResponseHolder responseHolder = new ResponseHolder();
        ValidationContext context = new ValidationContext();
        // A fresh holder and context per call keep runs independent of each other, and each
        // operator receives the full request list.
        for (FederatedConfigChangeOperator configChangeInterceptor : configChangeOperators) {
            configChangeInterceptor.operate(interceptorInfos, responseHolder, context);
        }
        return responseHolder;
    }
}
