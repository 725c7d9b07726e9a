/*
 * Propagates repository configuration events from this node to the other federation members.
 * actOnRepoEvents first runs processRepoEvents. For each event, that step updates the local
 * member-management cache and JPD registry, resolves the event's remote members to platform URLs
 * and groups the event under each URL. If that step records any failure, nothing is sent.
 * Otherwise handleAsyncRepoEvents sends one request per platform URL on the injected executor and
 * waits for all of them. It merges failures reported by peers, or raised by a send, into one
 * concurrent map keyed by platform URL, which is returned to the caller and is empty when
 * everything succeeded.
 */
package org.jalrenor.rtfs.logic.events;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.jpd.JpdCacheException;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.network.rtfs.request.RepoEventsRequest;
import org.jalrenor.rtfs.common.rtfs.members.FederationRepoConfig;
import org.jalrenor.rtfs.common.rtfs.members.FullMember;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.response.RepoEventResult;
import org.jalrenor.rtfs.common.rtfs.response.RepoFailureResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoOperation;
import org.jalrenor.rtfs.dto.member.MirrorMode;
import org.jalrenor.rtfs.logic.members.MemberManagementService;

@Slf4j
@AllArgsConstructor
public class RepoEventsInitiatorServiceImpl implements RepoEventsInitiatorService {

    private final RtfsHttpBridge rtfsHttpBridge;
    private final LocalJpdService localJpdService;
    private MemberManagementService memberManagementService;
    private RemoteJpdManagementService remoteJpdManagementService;
    /**
     * Runs each per-platform HTTP send, and the futures returned by sendRepoEventsAsync are
     * completed from its tasks.
     */
    private Executor repoEventsThreadPoolExecutor;

    @Override
    public Map<String, List<RepoFailureResponse>> actOnRepoEvents(Collection<RepoEvent> repoEvents) {
        // Platform URL to the events that URL must receive; it is written only by
        // processRepoEvents on the calling thread.
        Map<String, List<RepoEvent>> repoEventsForJpd = new HashMap<>();
        // Concurrent because the completion stages in handleAsyncRepoEvents merge failures into it
        // from executor threads.
        Map<String, List<RepoFailureResponse>> failures = new ConcurrentHashMap<>();

        processRepoEvents(repoEvents, repoEventsForJpd, failures);

        if (!failures.isEmpty()) {
            // fail fast - if we have a single error, we're not sending a single event
            return failures;
        }

        handleAsyncRepoEvents(repoEventsForJpd, failures);

        return failures;
    }

    /**
     * Handles events one at a time, in order: the cache update first, then the remote-member
     * lookup, then grouping. getRemoteMembers reads the cache that memberManagementConfigOperation
     * has just written, and for updates the oldMembers it set, so those two calls must stay in
     * this order. An exception on one event records failures for all its members and moves on.
     * Later events are still configured locally even though actOnRepoEvents will then send
     * nothing.
     */
    public void processRepoEvents(Collection<RepoEvent> repoEvents,
                                   Map<String, List<RepoEvent>> repoEventsForJpd,
                                   Map<String, List<RepoFailureResponse>> failures) {
        // configure all the needed repositories
        repoEvents.forEach(repoEvent -> {
            RepoOperation repoOperation = repoEvent.getRepoOperation();
            String repoKey = repoEvent.getRepoKey();
            try {
                memberManagementConfigOperation(repoEvent, repoOperation);
                Set<FullMember> remoteMembers = getRemoteMembers(repoEvent);
                addEvent(repoEventsForJpd, repoEvent, remoteMembers);
            } catch (MembersManagementException | JpdManagementException e) {
                String errMsg = String.format("Error occurred during creation of member management configuration: %s",
                    e.getInternalMessage());
                log.error(errMsg);
                log.debug(errMsg, e);
                // Appends to any failure list already recorded for the same platform URL by an
                // earlier event.
                setAllMembersAsFailed(failures, repoKey, repoEvent.getMembers(), e.getMessage());
            } catch (JpdCacheException e) {
                String errMsg = String.format("Error occurred during creation of member management configuration: %s", e.getMessage());
                log.error(errMsg);
                log.debug(errMsg, e);
                setAllMembersAsFailed(failures, repoKey, repoEvent.getMembers(), e.getMessage());
            }
        });
    }

    /**
     * Starts one send per platform URL, then blocks on allOf until every one has finished. Each
     * future ends in an exceptionally stage that turns an error into failure entries and an empty
     * result, so the combined future completes normally. The ExecutionException branch only logs.
     * With an empty map, allOf over no futures is already complete and the method returns at once.
     */
    public void handleAsyncRepoEvents(Map<String, List<RepoEvent>> repoEventsForJpd,
                                       Map<String, List<RepoFailureResponse>> failures) {

        try {
            List<CompletableFuture<RepoEventResult>> completableFutures = new ArrayList<>();
            repoEventsForJpd.forEach((platformUrl, repoEventsPerPlatform) -> {
                CompletableFuture<RepoEventResult> repoEventResultCompletableFuture =
                        sendRepoEventsAsync(platformUrl, repoEventsPerPlatform)
                        .thenApply(repoEventResult -> { // controlled error handling
                            handleRepoEventResult(platformUrl, repoEventResult, failures);
                            return repoEventResult;
                        })
                        .exceptionally(ex -> {          // catch any other exceptions
                            handleException(platformUrl, ex, failures, repoEventsPerPlatform);
                            return RepoEventResult.builder().build();
                        });
                completableFutures.add(repoEventResultCompletableFuture);
            });

            CompletableFuture<Void> allOf = CompletableFuture
                        .allOf(completableFutures.toArray(new CompletableFuture[0]));

            allOf.get(); // block until all tasks are complete
        } catch (ExecutionException e) {
            log.error("An ExecutionException occurred while waiting for tasks to complete", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; failures then hold only what the sends finished so far
            // had recorded.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns at once with an uncompleted future. The executor task posts the events with this
     * node's JPD URL as origin, parses the response body as a JSON list of RepoFailureResponse and
     * completes the future with it. Any exception in the request or the parsing completes the
     * future exceptionally instead. getJpd runs on the calling thread, outside the task's try
     * block.
     */
    public CompletableFuture<RepoEventResult> sendRepoEventsAsync(String platformUrl,
                                                                   List<RepoEvent> repoEventsForJpd) {
        // Sent as originUrl; the responder uses it together with the repo key to skip the member
        // that started the event.
        String baseUrl = localJpdService.getJpd("rtfs_no_tenant");

        log.debug("Sending repo events to other members from {}", baseUrl);

        CompletableFuture<RepoEventResult> repoFailuresFuture = new CompletableFuture<>();

        repoEventsThreadPoolExecutor.execute(() -> {
            try {
                final String response = rtfsHttpBridge.sendRepoEventsRequest(platformUrl,
                    RepoEventsRequest.builder().repoEvents(repoEventsForJpd).originUrl(baseUrl).build());

                List<RepoFailureResponse> repoFailureResponses =
                    JsonUtils.getInstance().readValue(response, new TypeReference<>() {});
                RepoEventResult repoEventResult = new RepoEventResult(repoFailureResponses);

                // handle successful response
                repoFailuresFuture.complete(repoEventResult);
            } catch (Exception exception) {
                // handle errors for all outgoing requests
                repoFailuresFuture.completeExceptionally(exception);
            }
        });

        return repoFailuresFuture;
    }

    /**
     * Merges peer-reported failures under the platform URL. compute makes the read-then-append
     * atomic per key in the ConcurrentHashMap, which several completion stages may touch at once.
     * The first result's own list becomes the stored value, and later results for the same URL are
     * appended to it.
     */
    public void handleRepoEventResult(String platformUrl,
                                   RepoEventResult repoEventResult,
                                   Map<String, List<RepoFailureResponse>> failures) {

        if (repoEventResult.failures().isEmpty()) {
            log.debug("Finished sending for {} without errors", platformUrl);
        } else {
            log.error("Had errors during sending repo events");
            failures.compute(platformUrl, (url, reposPerUrl) -> {
                if (reposPerUrl == null) {
                    return repoEventResult.failures();
                } else {
                    reposPerUrl.addAll(repoEventResult.failures());
                    return reposPerUrl;
                }
            });
        }
    }

    /**
     * Records one failure for every event that was sent to this platform URL, with the message
     * taken from the cause inside the wrapper exception. put replaces whatever list is stored
     * under that URL instead of appending to it.
     */
    private void handleException(String platformUrl, Throwable ex,
                                        Map<String, List<RepoFailureResponse>> failures,
                                        List<RepoEvent> repoEventsPerPlatform) {
        String publicMessage = ex.getCause().getMessage();
        log.error(publicMessage);
        failures.put(platformUrl, toFailureResponse(platformUrl, publicMessage, repoEventsPerPlatform));
    }

    /**
     * A delete uses the event's own remote members, because the cached config has just been
     * removed. Any other operation uses the cache, which is already updated, plus the old members,
     * so members dropped by an update still receive the event. Each member is resolved to its
     * platform URL through its JPD config.
     */
    private Set<FullMember> getRemoteMembers(RepoEvent repoEvent)
            throws MembersManagementException, JpdManagementException {

        if (RepoOperation.delete.equals(repoEvent.getRepoOperation())) {
            RepoTenantId repoTenantId = new RepoTenantId("rtfs_no_tenant", repoEvent.getRepoKey());
            return repoEvent.getMembers().stream()
                    .filter(member -> localJpdService.isRemoteMember(member, repoTenantId))
                    .collect(Collectors.toSet());
        }

        // For every other operation the events are based on the cached remote members plus the old members
        // rather than on the members carried by the event.
        String repoKey = repoEvent.getRepoKey();
        log.debug("Getting remote members for {}", repoKey);
        RepoTenantId repoTenantId = new RepoTenantId("rtfs_no_tenant",repoKey);
        // Copied into a new HashSet so the old members can be added to it; a member present in
        // both sets is kept once, as Member equality decides.
        Set<Member> currentMembers = new HashSet<>(memberManagementService.getRemoteMembers(repoTenantId));
        // For an update, memberManagementConfigOperation has just filled oldMembers with the
        // members cached before the new config replaced them.
        if (repoEvent.getOldMembers() != null && !repoEvent.getOldMembers().isEmpty()) {
            currentMembers.addAll(repoEvent.getOldMembers());
        }

        Set <FullMember> fullMembers = new HashSet<>();
        for (Member member : currentMembers) {
            // Each member's JPD id is resolved to its platform URL. The JPDs of the event's new
            // remote members were registered by addNewJpds earlier in
            // memberManagementConfigOperation.
            fullMembers.add(new FullMember(member, remoteJpdManagementService.getJpdConfig(member.getJpdId()).platformUrl()));
        }

        log.debug("Returning {} full members", currentMembers.size());
        return fullMembers;
    }

    /**
     * One failure per member, keyed by the member's platform URL. Failures of members on the same
     * URL are appended to the same list.
     */
    private void setAllMembersAsFailed(Map<String, List<RepoFailureResponse>> failures, String repoKey,
                                               Collection<FullMember> remoteMembers, String errorMessage) {
        remoteMembers.forEach(member -> {
            RepoFailureResponse repoFailureResponse = new RepoFailureResponse(member.getRepoKey(), repoKey, errorMessage);
            failures.computeIfAbsent(member.getPlatformUrl(), url -> new ArrayList<>()).add(repoFailureResponse);
        });
    }

    /**
     * The event is appended once per distinct platform URL. Two members on the same platform URL
     * therefore put the event once into that URL's list.
     */
    private void addEvent(Map<String, List<RepoEvent>> repoEventsPerUrl, RepoEvent repoEvent,
                                  Set<FullMember> remoteMembers) {
        remoteMembers.stream().map(FullMember::getPlatformUrl).distinct().forEach(platformUrl -> {
            repoEventsPerUrl.compute(platformUrl, (url, repoEventsPerPlatform) -> {
                if (repoEventsPerPlatform == null) {
                    repoEventsPerPlatform = new ArrayList<>();
                }
                repoEventsPerPlatform.add(repoEvent);
                return repoEventsPerPlatform;
            });
        });
    }

    /**
     * Updates this node's cache before anything is sent. The event's members that isRemoteMember
     * accepts for this repo key are registered through addNewJpds, and the Members it returns form
     * the stored config. Straightforward operations and updates write a FederationRepoConfig with
     * the event's modification time and the local member's enabled flag. A delete removes the
     * config, and any other operation only registers JPDs.
     */
    private void memberManagementConfigOperation(RepoEvent repoEvent, RepoOperation repoOperation)
        throws MembersManagementException, JpdManagementException {
        log.debug("Starting working on members configuration for operation {}", repoOperation);
        RepoTenantId repoTenantId = new RepoTenantId("rtfs_no_tenant", repoEvent.getRepoKey());
        Set<FullMember> remoteMembers = repoEvent.getMembers().stream()
                .filter(member -> localJpdService.isRemoteMember(member, repoTenantId))
                .collect(Collectors.toSet());
        log.debug("Got remoteMembers: {}", remoteMembers);

        Set<Member> newMembers = remoteJpdManagementService.addNewJpds(remoteMembers);
        log.debug("Added jpd ids for: {}", newMembers);

        if (RepoOperation.oneOfStraightForwardOperations(repoOperation)) {
            log.debug("Setting repo config for straightforward operations");
            FederationRepoConfig federationRepoConfig = new FederationRepoConfig(repoTenantId,
                    repoEvent.getModificationTime(), newMembers, repoEvent.getLocalMemberStatus().isEnabled());
            memberManagementService.setRepoConfig(federationRepoConfig);
        } else if (RepoOperation.update.equals(repoOperation)) {
            // Must run before setRepoConfig below, which overwrites the cached members captured
            // here. The event itself is mutated, so the old members also travel in the request and
            // let receivers reach members that the update dropped.
            if (memberManagementService.isRepoConfigExists(repoTenantId)) {
                // first we need to check what the cache held here, these are the members that should be deleted
                // in the case that they reside locally
                Set<FullMember> fullMembers = new HashSet<>();
                for (Member member : memberManagementService.getRemoteMembers(repoTenantId)) {
                    fullMembers.add(new FullMember(member,
                        remoteJpdManagementService.getJpdConfig(member.getJpdId()).platformUrl()));
                }
                log.debug("Found old repoConfig, adding to old members: {}", fullMembers);
                repoEvent.setOldMembers(fullMembers);
            }

            log.debug("Setting repo config for update operation");
            FederationRepoConfig federationRepoConfig = new FederationRepoConfig(repoTenantId,
                    repoEvent.getModificationTime(), newMembers, repoEvent.getLocalMemberStatus().isEnabled());
            memberManagementService.setRepoConfig(federationRepoConfig);
        } else if (RepoOperation.delete.equals(repoOperation)) {
            log.debug("Deleting the repo config for {}", repoTenantId.repoKey());
            memberManagementService.deleteRepoConfig(repoTenantId);
        }
    }

    /**
     * Builds one failure per event sent to a platform whose send failed, naming the first of the
     * event's members on that URL as the target. An event can reach a URL only through cached or
     * old members. For example, an update that dropped the member on URL B still sends to B, but
     * no current member matches B. The failure's first field then reads "empty", from the
     * FullMember built in orElse.
     */
    private List<RepoFailureResponse> toFailureResponse(String platformUrl, String errorMessage,
                                                               List<RepoEvent> repoEvents) {
        return repoEvents.stream().map(repoEvent -> {
            Member failedMember = repoEvent.getMembers().stream()
                    .filter(member -> member.getPlatformUrl().equals(platformUrl))
                    .findFirst()
                    .orElse(new FullMember(new Member("empty", "empty", false, MirrorMode.bidirectional), platformUrl));
            return new RepoFailureResponse(failedMember.getRepoKey(), repoEvent.getRepoKey(), errorMessage);
        }).toList();
    }

}
