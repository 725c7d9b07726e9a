/*
 * Declares storage for artifact events kept apart from the main store: write a collection under a
 * partition suffix, read that suffix back, and check one repo tenant for events before a snapshot.
 */
package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;

/**
 * Temporary event storage, one area per partition suffix.
 */
public interface EventsTmpDao {
    void insert(String partitionSuffix, Collection<ArtifactEvent> events) throws SQLException;

    List<ArtifactEvent> get(String partitionSuffix) throws SQLException;

    /**
     * Same signature as the EventsDao check, but asked of this temporary storage.
     */
    boolean hasEventsBeforeSnapshot(RepoTenantId repoTenantId, Instant snapshotTime) throws SQLException;
}
