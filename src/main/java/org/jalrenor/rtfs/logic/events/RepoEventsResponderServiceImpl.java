/*
 * Applies a batch of repository events, sent by another node, to the members hosted on this node.
 * processEvents maps every local member of each event, current or old, to that event, leaving out
 * the sender's own repository. For each member it refreshes the member-management cache, builds a
 * MirrorUpdateMessage carrying the event's config and layout, and forwards it to Artifactory. A
 * failure for one member goes into the returned list and processing continues. A JpdCacheException
 * while finding local members instead aborts the request with an EventResponseException carrying
 * 400.
 */
package org.jalrenor.rtfs.logic.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.exception.EventResponseException;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.jpd.JpdCacheException;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.RepoEventsRequest;
import org.jalrenor.rtfs.common.network.rtfs.responder.RepoEventsResponderService;
import org.jalrenor.rtfs.common.rtfs.members.FederationRepoConfig;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.response.RepoFailureResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoOperation;
import org.jalrenor.rtfs.dto.messages.FederatedMirrorStatusEvent;
import org.jalrenor.rtfs.dto.messages.MirrorResponseStatus;
import org.jalrenor.rtfs.dto.messages.MirrorUpdateMessage;
import org.jalrenor.rtfs.dto.messages.MirrorUpdateResponseMessage;
import org.jalrenor.rtfs.logic.members.MemberManagementService;

@Slf4j
@RequiredArgsConstructor
public class RepoEventsResponderServiceImpl implements RepoEventsResponderService {

    private final ArtifactoryBridge artifactoryBridge;
    private final MemberManagementService memberManagementService;
    private final RemoteJpdManagementService remoteJpdManagementService;
    private final LocalJpdService localJpdService;

    @Override
    public List<RepoFailureResponse> processEvents(RepoEventsRequest request) throws EventResponseException {
        log.info("Repositories events arrived from {}", request.getOriginUrl());
        List<RepoFailureResponse> repoFailureResponses = new ArrayList<>();
        try {
            Map<FullMember, RepoEvent> eventPerMember = getLocalMembers(request, request.getOriginUrl());
            log.info("Found {} local members", eventPerMember.size());
            // Members are handled in HashMap order, not in the order the events arrived.
            eventPerMember.forEach((member, repoEvent) -> {
                String repoKey = repoEvent.getRepoKey();
                try {
                    // Update the inner cache of the members configuration
                    memberManagementConfigUpdate(repoEvent, member);
                    // call Artifactory
                    String statusEventConfig = createStatusEventConfig(repoEvent);
                    MirrorUpdateMessage updateMessage = repoEventToUpdateMessage(member, repoKey,
                        request.getOriginUrl(), statusEventConfig, repoEvent);
                    log.info("Sending request to Artifactory from {} to {}", repoKey, member.getRepoKey());
                    sendRequest(updateMessage);
                } catch (EventsException | MembersManagementException | JpdCacheException e) {
                    // The event's repo key goes in as remoteRepo and the local member's repo key
                    // as targetRepo.
                    addFailure(repoFailureResponses, repoKey, member.getRepoKey(), e.getMessage());
                }
            });
            return repoFailureResponses;
        } catch (JpdCacheException e) {
            String messagePrefix = "An exception occurred when getting the local jpd url: ";
            // The first message includes the exception's full text and the second only its
            // getMessage.
            throw new EventResponseException(messagePrefix + e, messagePrefix + e.getMessage(), 400);
        }
    }

    /**
     * Keeps members whose platform URL isLocalJpd accepts, except the one matching both the origin
     * URL and the event's repo key, which is the sender's own repository. putAll lets a later
     * event replace an earlier one for the same member, as FullMember equality decides. For
     * example, if events for repos a and b both list local member x, x is handled once, with b's
     * event.
     */
    private Map<FullMember, RepoEvent> getLocalMembers(RepoEventsRequest request, String originUrl) {
        Map<FullMember, RepoEvent> eventPerMember = new HashMap<>();
        for (RepoEvent event : request.getRepoEvents()) {
            Collection<FullMember> allMembers = getAllMembers(event);
            log.info("Working on {} members", allMembers.size());
            eventPerMember.putAll(allMembers
                .stream()
                .filter(member -> localJpdService.isLocalJpd(member.getPlatformUrl(), "rtfs_no_tenant"))
                // For member who is initiator of this event - we have to exclude it from local members list
                .filter(member -> !(member.getPlatformUrl().equals(originUrl) && member.getRepoKey().equals(event.getRepoKey())))
                .collect(Collectors.toMap(member -> member, member -> event)));
        }
        return eventPerMember;
    }

    /**
     * Deduplicates by platform URL and repo key. Current members are collected first, and
     * putIfAbsent adds an old member only when no current member has the same pair, so the event's
     * current entry for a member is the one used. Old members let a node that was removed by an
     * update still receive the event.
     */
    private Collection<FullMember> getAllMembers(RepoEvent repoEvent) {
        Map<MemberKey, FullMember> members = repoEvent.getMembers().stream()
            .collect(Collectors.toMap(member -> new MemberKey(member.getPlatformUrl(), member.getRepoKey()), member -> member));
        if (repoEvent.getOldMembers() != null) {
            repoEvent.getOldMembers().forEach(member ->
                members.putIfAbsent(new MemberKey(member.getPlatformUrl(), member.getRepoKey()), member));
        }
        return members.values();
    }

    /**
     * The config is stored under the local member's repo key, not the sender's. Deletes take the
     * same path as straightforward operations and store a config. An update stores one only if the
     * event's current members contain the local member, by FullMember equality. A member that came
     * only from oldMembers has its config deleted.
     */
    private void memberManagementConfigUpdate(RepoEvent repoEvent, FullMember localMember)
            throws MembersManagementException {

        RepoTenantId repoTenantId = new RepoTenantId("rtfs_no_tenant", localMember.getRepoKey());
        // Only the event's current members are registered, and old members never reach addNewJpds.
        Set<FullMember> remoteMembers = repoEvent.getMembers().stream()
            .filter(member -> localJpdService.isRemoteMember(member, repoTenantId))
            .collect(Collectors.toSet());
        // Add missing JpdConfig for new JPD's
        Set<Member> newMembers = remoteJpdManagementService.addNewJpds(remoteMembers);
        if (RepoOperation.oneOfStraightForwardOperations(repoEvent.getRepoOperation()) ||
                RepoOperation.delete.equals(repoEvent.getRepoOperation())) {
            updateRepoConfig(repoEvent, repoTenantId, newMembers);
            // when a repository was updated, the member itself can be modified, like enabled/disabled/port/mode
        } else if (repoEvent.getMembers().contains(localMember)) {
            updateRepoConfig(repoEvent, repoTenantId, newMembers);
        } else {
            // the local member is no longer part of the federation, so its repo config is deleted
            memberManagementService.deleteRepoConfig(repoTenantId);
        }
    }

    private void updateRepoConfig(RepoEvent repoEvent, RepoTenantId repoTenantId, Set<Member> newMembers)
        throws MembersManagementException {
        FederationRepoConfig federationRepoConfig = new FederationRepoConfig(repoTenantId,
                repoEvent.getModificationTime(), newMembers, repoEvent.getLocalMemberStatus().isEnabled());
        log.info("Adding to member config management");
        memberManagementService.setRepoConfig(federationRepoConfig);
    }

    /**
     * A status that MirrorResponseStatus.isError accepts becomes an EventsException whose internal
     * message also names the remote key. processEvents turns it into a failure entry for that
     * member.
     */
    private void sendRequest(MirrorUpdateMessage updateMessage)
        throws EventsException {
        // forward the request to Artifactory
        MirrorUpdateResponseMessage mirrorUpdateResponseMessage = artifactoryBridge.sendRepoRequest(updateMessage);
        MirrorResponseStatus status = mirrorUpdateResponseMessage.getStatus();
        log.info("Send repo finished with status {}", status.name());
        if (MirrorResponseStatus.isError(status)) {
            String publicErrorMessage = String.format("Received error status %s", status.name());
            String internalErrorMessage = String.format("%s from Artifactory for repo %s",
                publicErrorMessage, updateMessage.getRemoteKey());
            log.error(internalErrorMessage);
            throw new EventsException(internalErrorMessage, publicErrorMessage);
        }
    }

    private void addFailure(List<RepoFailureResponse> repoFailureResponses,
                                   String sourceRepoKey,
                                   String remoteRepoKey,
                                   String error) {
        repoFailureResponses.add(RepoFailureResponse.builder()
            .remoteRepo(sourceRepoKey).targetRepo(remoteRepoKey).errorMessage(error).build());
    }

    /**
     * Serializes the event's config and layout as JSON, and the result becomes the config field of
     * the update message.
     */
    private String createStatusEventConfig(RepoEvent repoEvent) {
        FederatedMirrorStatusEvent status = new FederatedMirrorStatusEvent();
        status.setConfig(repoEvent.getConfig());
        status.setLayout(repoEvent.getLayout());
        return JsonUtils.getInstance().valueToString(status);
    }

    /**
     * remoteKey, remoteUrl, mode and enabled come from the local member being updated. localKey
     * and localUrl take the event's repo key and the request's origin URL, and the version is the
     * event's modification time.
     */
    private MirrorUpdateMessage repoEventToUpdateMessage(FullMember member, String requestedRepoKey,
                                                                String requestedUrl, String statusEventConfig, RepoEvent repoEvent) {
        MirrorUpdateMessage mirrorUpdateMessage = new MirrorUpdateMessage();
        mirrorUpdateMessage.setConfig(statusEventConfig);
        mirrorUpdateMessage.setVersion(repoEvent.getModificationTime());
        mirrorUpdateMessage.setRemoteKey(member.getRepoKey());
        mirrorUpdateMessage.setRemoteUrl(member.getPlatformUrl());
        mirrorUpdateMessage.setLocalKey(requestedRepoKey);
        mirrorUpdateMessage.setLocalUrl(requestedUrl);
        mirrorUpdateMessage.setMode(member.getMirrorMode());
        mirrorUpdateMessage.setEnabled(member.isEnabled());
        return mirrorUpdateMessage;
    }

    /**
     * Record equality over both fields gives getAllMembers its deduplication key.
     */
    private record MemberKey(String url, String repoKey) {

    }

}
