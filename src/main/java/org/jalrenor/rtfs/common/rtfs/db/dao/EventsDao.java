package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;

/**
 * Partitioned event storage, addressed by partition suffix.
 */
public interface EventsDao {

    void createPreRequirements(String partitionSuffix) throws SQLException;

    /**
     * Reads at most batchSize events after minEventExclusive, excluding that id. Throws
     * StreamOutOfSyncException when the event minEventExclusive is no longer stored.
     */
    List<ArtifactEvent> loadEventBatch(StreamId streamId, long minEventExclusive, int batchSize)
            throws SQLException, StreamOutOfSyncException;

    /**
     * The stream's earliest stored event, for a stream that has lost its cursor.
     */
    List<ArtifactEvent> loadUnsynced(StreamId streamId) throws SQLException;

    List<String> getPartitions() throws SQLException;

    boolean hasEventsBeforeSnapshot(RepoTenantId repoTenantId, Instant snapshotTime) throws SQLException;
}
