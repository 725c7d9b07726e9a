package org.jalrenor.rtfs.network;

import org.jalrenor.rtfs.dto.queue.QueuePosition;
import org.jalrenor.rtfs.exceptions.ServiceBridgeException;
import org.jalrenor.rtfs.records.ConciseMember;

/**
 * The ServiceBridge interface defines a set of operations for interacting with a service.
 * These operations include querying the last known ID in the system, stopping a queue, and getting the size of the remaining items in a queue.
 * All operations are designed to throw a ServiceBridgeException in case of any failure, providing detailed information about the error.
 */
public interface ServiceBridge {
    /**
     * Fetches the last known ID in the system.
     * If the operation fails, a ServiceBridgeException is thrown.
     *
     * @return The last known ID in the system.
     * @throws ServiceBridgeException If the operation fails.
     */
    Long getLastIdInSystem() throws ServiceBridgeException;

    /**
     * Stops the queue associated with the given ConciseMember.
     * If the operation fails, a ServiceBridgeException is thrown.
     *
     * @param conciseMember The ConciseMember associated with the queue to be stopped.
     * @throws ServiceBridgeException If the operation fails.
     */
    void stopQueue(ConciseMember conciseMember) throws ServiceBridgeException;

    /**
     * Returns the size of the remaining items in the queue.
     * If the operation fails, a ServiceBridgeException is thrown.
     *
     * @return The size of the remaining items in the queue if success.
     * @throws ServiceBridgeException If the operation fails.
     */
    Long queueRemaining(QueuePosition queuePosition) throws ServiceBridgeException;
}
