/*
 * Stops the queue of one mirror member through the service given at construction and reports
 * success or failure as a StopQueueResult; as a Callable, it can be submitted to an executor
 * alongside other members.
 */
package org.jalrenor.rtfs.logic.tasks;

import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.exceptions.network.ServiceBridgeException;
import org.jalrenor.rtfs.logic.network.ServiceBridge;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;
import org.jalrenor.rtfs.records.StopQueueResult;

/**
 * Lombok's constructor takes the service first, then the member, following field order.
 */
@Slf4j
@AllArgsConstructor
public class StopQueueTask implements Callable<StopQueueResult> {

    private final ServiceBridge currentService;
    private final MirrorMemberInfoWithRepo mirrorMemberInfoWithRepo;

    @Override
    public StopQueueResult call() {
        // Only ServiceBridgeException becomes a false result, after being logged; any other
        // exception escapes call() to whoever runs the task.
        try {
            log.debug("Removing queue for: {} - {}", mirrorMemberInfoWithRepo.getRemoteUrlWithRepoKey(), mirrorMemberInfoWithRepo.getLocalKey());
            currentService.stopQueue(mirrorMemberInfoWithRepo.getConciseMember());
            return new StopQueueResult(mirrorMemberInfoWithRepo, true);
        } catch (ServiceBridgeException e) {
            log.error(e.getMessage(), e);
            log.warn("Failed to stop queue of repo {} and remote: {} due to: {}",
                    mirrorMemberInfoWithRepo.getLocalKey(), mirrorMemberInfoWithRepo.getRemoteUrlWithRepoKey(), e.getMessage());
            return new StopQueueResult(mirrorMemberInfoWithRepo, false);
        }
    }
}
