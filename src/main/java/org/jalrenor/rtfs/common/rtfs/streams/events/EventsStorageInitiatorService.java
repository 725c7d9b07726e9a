package org.jalrenor.rtfs.common.rtfs.streams.events;

import java.util.List;

import org.jalrenor.rtfs.common.data.EventRequest;

/**
 * Every operation reports failure by throwing a checked EventsException or PartitionException
 * rather than by returning a value.
 */
public interface EventsStorageInitiatorService {

    /**
     * Inserts a batch of artifact events into the storage.
     *
     * @param eventRequest the batch of artifact events.
     * @throws EventsException if there is an error processing the events.
     */
    void addArtifactEvents(EventRequest eventRequest) throws EventsException;

    /**
     * Inserts a batch of events under a transaction.
     *
     * @param repoKey the key of the repository.
     * @param events  the list of events to insert.
     * @throws EventsException if there is an error inserting the events.
     */
    void insertEventsTransactional(String repoKey, List<ArtifactEvent> events) throws EventsException;

    /**
     * This takes no arguments, so what it acts on is decided by the implementation. It throws
     * EventsException on failure.
     */
    void shiftEvents() throws EventsException;

    /**
     * Creates a partition with the given name.
     *
     * @param partitionName the name of the partition to be created.
     * @throws PartitionException if there is an error creating the partition.
     */
    void createPartition(String partitionName) throws PartitionException;
}
