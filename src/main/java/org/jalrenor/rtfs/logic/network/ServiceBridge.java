/*
 * Declares calls shared by the bridge interfaces: the last id in the system, stopping a member's
 * queue, how much remains after a queue position, and the base API URL.
 */
package org.jalrenor.rtfs.logic.network;

import org.jalrenor.rtfs.dto.queue.QueuePosition;
import org.jalrenor.rtfs.exceptions.network.ServiceBridgeException;
import org.jalrenor.rtfs.records.ConciseMember;

public interface ServiceBridge {
    Long getLastIdInSystem() throws ServiceBridgeException;

    void stopQueue(ConciseMember conciseMember) throws ServiceBridgeException;

    Long queueRemaining(QueuePosition position) throws ServiceBridgeException;

    String getServiceApiUrl();

}
