/*
 * Sends a validation request to each member of a federated repository and records each member's
 * response or error in a shared ResponseHolder. operate skips repos that already have errors in
 * the holder and repos being deleted. validateSingleRepo either validates every member or only
 * those not already stored as remote members. validateRemoteMembers resolves the local platform
 * URL once, and validate then sends one request per member. When failUponError is false, 409
 * conflicts are recorded as ordinary responses, and keepOnlyValidMembers then removes those
 * members from the request.
 */
package org.jalrenor.rtfs.logic.operators;

import java.net.URISyntaxException;
import java.time.Clock;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.data.FullValidationInfoRequest;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.jpd.JpdCacheException;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.ValidationRequest;
import org.jalrenor.rtfs.common.operators.FederatedConfigChangeOperator;
import org.jalrenor.rtfs.common.operators.ResponseHolder;
import org.jalrenor.rtfs.common.operators.ResponseInfo;
import org.jalrenor.rtfs.common.operators.ValidationContext;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoOperation;
import org.jalrenor.rtfs.common.utils.HttpUtils;
import org.jalrenor.rtfs.logic.members.MemberManagementService;

@Slf4j
@AllArgsConstructor
public class ValidationOperator implements FederatedConfigChangeOperator {

    private final RtfsHttpBridge rtfsHttpBridge;
    private final MemberManagementService memberManagementService;
    private final LocalJpdService localJpdService;
    /**
     * Source of the timestamp that validate puts on each request.
     */
    private final Clock clock;

    @Override
    public void operate(List<FullValidationInfoRequest> interceptorInfos, ResponseHolder responseHolder, ValidationContext context) {

        // The holder is shared with earlier steps, so a repo that already has an error for its key
        // is not validated again. Delete operations are never validated. All results reach the
        // caller only through responseHolder.
        interceptorInfos.stream()
                .filter(infoRequest -> !responseHolder.hasErrors(infoRequest.getSourceRepoKey()))
                .filter(infoRequest -> !RepoOperation.delete.equals(infoRequest.getRepoOperation()))
                .forEach(interceptorInfo -> validateSingleRepo(interceptorInfo, responseHolder));
    }

    private void validateSingleRepo(FullValidationInfoRequest interceptorInfo, ResponseHolder responseInfo) {
        String sourceRepoKey = interceptorInfo.getSourceRepoKey();
        // An empty member set returns before any request is sent, so no ResponseInfo entry is
        // created for this repo.
        if (interceptorInfo.getMembers().isEmpty()) {
            log.debug("Nothing to valid. No members for repo {}", sourceRepoKey);
            return;
        }
        FullValidationInfoRequest.ValidationInfo validationInfo = interceptorInfo.getValidationInfo();
        Set<FullMember> members = interceptorInfo.getMembers();
        String repoType = interceptorInfo.getRepoType();
        boolean failUponError = validationInfo.isFailUponError();
        // Validating all members re-checks every member in the payload. The else branch checks
        // only members missing from the stored remote members.
        if (validationInfo.isValidateAllMembers()) {
            validateRemoteMembers(members, repoType, sourceRepoKey, failUponError, responseInfo);
            // Only in tolerant mode do 409 conflicts end up as responses instead of errors, so
            // this is the only mode where the member set is pruned.
            if (!failUponError) {
                keepOnlyValidMembers(interceptorInfo, responseInfo);
            }
        } else {
            try {
                // Stored members are read under the same fixed id that getSelfJpd returns. Each
                // payload member that the stored set contains is skipped. Example: a payload of
                // {A,B,C} with stored {A,B} gives a diff of {C}, so only C is contacted.
                Set<Member> remoteMembers = memberManagementService.getRemoteMembers(new RepoTenantId(
                        "rtfs_no_tenant", sourceRepoKey));
                Set<FullMember> diff = members.stream()
                        .filter(member -> !remoteMembers.contains(member))
                        .collect(Collectors.toSet());
                if (diff.isEmpty()) {
                    log.debug("No new members were added to {}", sourceRepoKey);
                    return;
                }
                validateRemoteMembers(diff, repoType, sourceRepoKey, failUponError, responseInfo);
            } catch (MembersManagementException membersManagementException) {
                responseInfo.addError(sourceRepoKey,
                        membersManagementException.getMessage(),
                        membersManagementException.getStatus());
            }
        }
    }

    /**
     * Keep only the members that are valid.
     * This is done by removing all the members that were invalid and got 409 conflict response from the interceptor info array user input.
     *
     * @param interceptorInfo the interceptor info of the repo
     * @param context         the error context
     */
    private void keepOnlyValidMembers(FullValidationInfoRequest interceptorInfo, ResponseHolder context) {
        // This reads the responses that validate recorded for this repo and keeps the members
        // whose status is 409. Example: members {A,B,C} where B answered 409 gives conflicts {B},
        // and the request's members become {A,C}.
        Set<FullMember> conflicts = context.getResponseInfoPerRepo().get(interceptorInfo.getSourceRepoKey())
                .getFederatedResponsePerMember().entrySet()
                .stream()
                .filter(memberFederatedResponseEntry -> memberFederatedResponseEntry.getValue().statusCode() == 409)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        // Removal is done on a fresh copy, so it works whatever kind of set getMembers returns.
        // The copy then replaces the request's members.
        Set<FullMember> mutableMembers = new HashSet<>(interceptorInfo.getMembers());
        mutableMembers.removeAll(conflicts);
        interceptorInfo.setMembers(mutableMembers);
    }

    /**
     * This method intent is to send a validation request to the remote members.
     *
     * @param members                 the diff between what is in the user payload and what the rtfs holds for remote members in the repo
     * @param repoType                the repo type
     * @param requestedValidationKey  the repo key that is being validated
     * @param failUponError           true if the original is to fail upon error, false if conflicts are to be tolerated (import use case)
     * @param response                the response to update
     */
    private void validateRemoteMembers(Set<FullMember> members,
                                       String repoType,
                                       String requestedValidationKey,
                                       boolean failUponError,
                                       ResponseHolder response) {
        try {
            // The local platform URL is resolved once, before the loop. If resolving it fails, the
            // repo gets a 500 error and no member is contacted.
            String platformUrl = HttpUtils.getPlatformUrl(localJpdService.getJpd(getSelfJpd()));
            validate(repoType, requestedValidationKey, failUponError, response, members, platformUrl);
        } catch (URISyntaxException e) {
            String publicMessage = "Error parsing url for local jpd";
            String errorMessage = String.format("%s due to: %s", publicMessage, e.getMessage());
            log.error(errorMessage);
            response.addError(requestedValidationKey, e.getMessage(), 500);
        } catch (JpdCacheException e) {
            String publicMessage = "Error getting url for local jpd from artifactory";
            String errorMessage = String.format("%s due to: %s", publicMessage, e.getMessage());
            log.error(errorMessage);
            response.addError(requestedValidationKey, publicMessage, 500);
        }
    }

    private void validate(String repoType, String requestedValidationKey, boolean failUponError,
                          ResponseHolder response, Set<FullMember> members, String platformUrl) {
        // Each member is handled on its own, so a failure for one member is recorded and the loop
        // continues with the next.
        for (FullMember member : members) {

            try {
                // A new timestamp is taken for each request
                long millis = Instant.now(clock).toEpochMilli();
                ValidationRequest validationRequest = createValidationRequest(repoType, requestedValidationKey, failUponError, member, millis, platformUrl);
                log.info("Validating repo {} on {} with current time: {}",
                        validationRequest.getRequestedValidationKey(),
                        member.getPlatformUrl(),
                        validationRequest.getTime());
                FederatedResponse federatedResponse = rtfsHttpBridge.sendValidationRequest(member.getPlatformUrl(), validationRequest);
                addResponse(requestedValidationKey, response, member, federatedResponse);
            } catch (ValidationException validationException) {
                // In tolerant mode a 409 is stored as a FederatedResponse with status 409, which
                // keepOnlyValidMembers later picks up. Any other status, or any exception in
                // strict mode, becomes a validation error tied to this member with the exception's
                // status.
                if (!failUponError && validationException.getStatus() == 409) {
                    // In case the request is from import and the response is a conflict we don't want this to block the import.
                    FederatedResponse federatedResponse = new FederatedResponse(validationException.getMessage(), 409);
                    addResponse(requestedValidationKey, response, member, federatedResponse);
                    log.error("Conflict for member {}", member.getPlatformUrl());
                } else {
                    String errorMessage = String.format("Error occurred during validation of url: %s due to: %s", member.getPlatformUrl(), validationException.getInternalMessage());
                    log.error(errorMessage);
                    response.addValidationError(requestedValidationKey,
                            validationException.getMessage(),
                            member,
                            validationException.getStatus());
                }
            }
        }
    }

    private void addResponse(String requestedValidationKey, ResponseHolder responseHolder, FullMember member, FederatedResponse federatedResponse) {
        // compute creates the repo's ResponseInfo on the first response and adds to it afterwards.
        // A second response for the same member replaces the first.
        responseHolder.getResponseInfoPerRepo().compute(requestedValidationKey, (repoKey, responseInfo) -> {
            if (responseInfo == null) {
                responseInfo = new ResponseInfo();
            }
            responseInfo.getFederatedResponsePerMember().put(member, federatedResponse);
            return responseInfo;
        });
    }

    /**
     * The required fields describe the member being asked, and the requested fields describe this
     * side's repo and platform URL. importInProgress is the inverse of failUponError.
     */
    private ValidationRequest createValidationRequest(String repoType, String requestedValidationKey, boolean failUponError, FullMember member, long millis, String platformUrl) {
        return ValidationRequest.builder()
                .time(millis)
                .repoType(repoType)
                .requestedValidationKey(requestedValidationKey)
                .requiredValidationRemoteUrl(member.getPlatformUrl())
                .requiredValidationKey(member.getRepoKey())
                .requestedValidationRemoteUrl(platformUrl)
                .importInProgress(!failUponError)
                .build();
    }

    /**
     * The same fixed id is used as the tenant id when stored remote members are read.
     */
    private String getSelfJpd() {
        return "rtfs_no_tenant";
    }
}
