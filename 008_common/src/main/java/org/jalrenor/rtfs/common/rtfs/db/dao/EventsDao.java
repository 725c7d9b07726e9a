package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.sql.SQLException;
import java.util.List;

import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;

/**
 * Partitioned event storage, addressed by partition suffix.
 */
public interface EventsDao {

    void createPreRequirements(String partitionSuffix) throws SQLException;

    /**
     * Reads at most batchSize events after minEventExclusive, excluding that id.
     */
    List<ArtifactEvent> loadEventBatch(StreamId streamId, long minEventExclusive, int batchSize) throws SQLException;

    List<String> getPartitions() throws SQLException;
}
