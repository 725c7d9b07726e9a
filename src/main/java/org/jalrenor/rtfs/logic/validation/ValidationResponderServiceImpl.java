/*
 * Answers a validation request sent by a federation peer. validate first runs the local
 * pre-requirement checks and then asks the Artifactory bridge to validate the repo pair. Next it
 * ensures the local repo is not already federated with others, unless an import is adding a known
 * member. Finally it pings the requester's URL to prove the connection works both ways. Each step
 * throws a ValidationException carrying a status code, so the first failure stops the chain;
 * metadata simply delegates retrieval to the Artifactory bridge.
 */
package org.jalrenor.rtfs.logic.validation;

import java.time.Clock;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.exception.MetadataRetrievalException;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.jpd.JpdCacheException;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.ValidationRequest;
import org.jalrenor.rtfs.common.network.rtfs.responder.ValidationResponderService;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.logic.members.MemberManagementService;

import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_OK;

@Slf4j
public class ValidationResponderServiceImpl implements ValidationResponderService {
    private static final String PUBLIC_ERROR_MESSAGE = "Validation failed for %s";
    private final ArtifactoryBridge artifactoryBridge;
    private final RtfsHttpBridge rtfsHttpBridge;
    /**
     * This checker is built in the constructor from the saas flag, local JPD service and clock, so
     * those constructor arguments serve only the pre-requirement checks.
     */
    private final ValidateConfigurationPreRequirements validateConfigurationPreRequirements;
    private final MemberManagementService memberManagementService;
    private final RemoteJpdManagementService remoteJpdManagementService;

    public ValidationResponderServiceImpl(ArtifactoryBridge artifactoryBridge, RtfsHttpBridge rtfsHttpBridge, RemoteJpdManagementService remoteJpdManagementService, MemberManagementService memberManagementService,
                                          LocalJpdService localJpdService, boolean saas, Clock clock) {
        this.artifactoryBridge = artifactoryBridge;
        this.rtfsHttpBridge = rtfsHttpBridge;
        this.validateConfigurationPreRequirements = new ValidateConfigurationPreRequirements(saas, localJpdService, clock);
        this.memberManagementService = memberManagementService;
        this.remoteJpdManagementService = remoteJpdManagementService;
    }

    public void validate(ValidationRequest request) throws ValidationException {
        String requiredValidationKey = request.getRequiredValidationKey();
        log.info("Starting validation process for {}", requiredValidationKey);
        try {
            validateConfigurationPreRequirements.validatePreRequirements(request);
        } catch (JpdCacheException e) {
            String publicEx = String.format("An exception occurred when retrieving jpd url: %s", e.getMessage());
            String internalEx = String.format("An exception occurred when retrieving jpd url: %s", e);

            throw new ValidationException(internalEx, publicEx, 500, e);
        }
        String requestedValidationKey = request.getRequestedValidationKey();
        FederatedResponse response = artifactoryBridge.sendValidationRequest(request.getRepoType(), requiredValidationKey, requestedValidationKey);
        int status = response.statusCode();
        // Both 200 and 201 count as success; any other status becomes the status of the thrown
        // exception.
        if (status != HTTP_CREATED && status != HTTP_OK) {
            String errMsg = String.format("Error received validating repo %s due to: %s", requiredValidationKey, response.entity());
            log.error(errMsg);
            throw new ValidationException(errMsg, errMsg, status);
        }
        // Membership is checked only after Artifactory accepts the pair, and the ping runs last,
        // so a reachability failure is reported only for requests that are otherwise valid.
        ensureValidMember(request);
        validateBiDirectionalConnectivity(request.getRequestedValidationRemoteUrl());
    }

    public FederatedResponse metadata(List<String> types) throws MetadataRetrievalException {
        return artifactoryBridge.retrieveMetadata(types);
    }

    private void ensureValidMember(ValidationRequest request) throws ValidationException {
        String requiredValidationKey = request.getRequiredValidationKey();
        String requestedValidationKey = request.getRequestedValidationKey();
        try {
            // The local repo's configuration is looked up under the fixed rtfs_no_tenant tenant
            // id.
            RepoTenantId repoTenantId = new RepoTenantId("rtfs_no_tenant", requiredValidationKey);
            if (!memberManagementService.isRepoConfigExists(repoTenantId)) {
                log.debug("No existing configuration found for {}", requiredValidationKey);
                return;
            }
            Set<Member> remoteMembers = memberManagementService.getRemoteMembers(repoTenantId);
            // No configuration or no remote members means the repo is not federated yet, so any
            // requester is accepted.
            if (remoteMembers.isEmpty()) {
                return;
            }
            // A repo that already has remote members can only be validated again during an import;
            // otherwise the request is refused with 400.
            if (!request.isImportInProgress()) {
                String errMsg = String.format("%s cannot be added to the federation as it is a member of another federation.", requestedValidationKey);
                throw new ValidationException(errMsg, String.format("Validation failed for %s", requestedValidationKey), 400);
            }
            log.info("Validate request from repo {} to repo {} during import", requestedValidationKey, requiredValidationKey);
            checkIfMemberAlreadyAssigned(requestedValidationKey, request.getRequestedValidationRemoteUrl(), requiredValidationKey, remoteMembers);
        } catch (MembersManagementException e) {
            String errMsg = String.format("Can't access member management due to: %s", e.getInternalMessage());
            log.error(errMsg);
            throw new ValidationException(errMsg, e.getMessage(), 500);
        }
    }

    private void checkIfMemberAlreadyAssigned(String requestedValidationKey, String requestedValidationRemoteUrl, String requiredValidationKey, Set<Member> remoteMembers) throws ValidationException {
        try {
            // The first member whose configured platform URL and repo key both match the requester
            // ends the check successfully. If none match, the requester is not part of the
            // existing federation and gets a 400.
            for (Member member : remoteMembers) {
                if (isMemberExists(requestedValidationKey, requestedValidationRemoteUrl, member)) {
                    log.debug("Member {} included in the federation", member.getRepoKey());
                    return;
                }
            }
            String errMsg = String.format("Repo %s can't be added to federation with repo %s during import since this member is not included in the federation",
                    requestedValidationKey,
                    requiredValidationKey);
            log.error(errMsg);
            throw new ValidationException(errMsg, String.format(PUBLIC_ERROR_MESSAGE, requestedValidationKey), 400);
        } catch (JpdManagementException e) {
            throw new ValidationException("Failed during validation due to: " + e.getInternalMessage(), "Failed during validation due to: " + e.getPublicMessage(), 500);
        }
    }

    private boolean isMemberExists(String requestedValidationKey, String requestedValidationRemoteUrl, Member member) throws JpdManagementException {
        // Each member's JPD config is resolved to get its platform URL. The comparison is exact
        // string equality, so URLs that differ only in form, such as a trailing slash, do not
        // match.
        String platformUrl = remoteJpdManagementService.getJpdConfig(member.getJpdId()).platformUrl();
        return platformUrl.equals(requestedValidationRemoteUrl) && member.getRepoKey().equals(requestedValidationKey);
    }

    private void validateBiDirectionalConnectivity(String requestedValidationRemoteUrl) throws ValidationException {
        FederatedResponse statusResponse = rtfsHttpBridge.sendPingRequest(requestedValidationRemoteUrl);
        // Only exactly 200 counts here, unlike the 200-or-201 rule for the Artifactory response,
        // and the ping's status becomes the exception's status.
        if (statusResponse.statusCode() != HTTP_OK) {
            String errorMessage = String.format(
                    "Bi directional connectivity between the federated member and the source failed: %d %s",
                    statusResponse.statusCode(),
                    statusResponse.entity());
            log.error(errorMessage);
            throw new ValidationException(errorMessage, "Failed verifying connectivity with member",
                    statusResponse.statusCode());
        }
    }
}
