/*
 * Reads the events table for one tenant and repo, joining message_blobs so that each loaded event
 * carries its payload bytes. It also creates the per-tenant sequence, partition table and first
 * sub-partition used by the events table. loadEventBatch resumes a stream from its cursor and
 * first checks that the cursor event itself is still present before returning the events after it.
 * loadUnsynced returns only the oldest event, and hasEventsBeforeSnapshot tests whether any event
 * exists at or before a given time.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static java.lang.String.format;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.BLOB_ID;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENTS_TABLE_NAME;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENT_ID;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENT_TIME;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENT_TYPE;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.MESSAGE_BLOB;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.PATH;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.REPO_KEY;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.TENANT_ID;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.TRACE_CONTEXT;
import static org.jalrenor.rtfs.dao.utils.DbUtils.createPartition;
import static org.jalrenor.rtfs.dao.utils.DbUtils.createSequence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamOutOfSyncException;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dao.utils.DbUtils;
import org.jalrenor.storage.JdbcHelper;

@Slf4j
public class EventsDaoImpl implements EventsDao {
    /**
     * For tenant "t1", SEQ_NAME formats to "t1_events_seq".
     */
    static final String SEQ_SUFFIX = String.format("%s_seq", EVENTS_TABLE_NAME);
    static final String SEQ_NAME = "%s_" + SEQ_SUFFIX;
    /**
     * For tenant "t1", the partition is "t1_events", and sub-partitions follow "t1_1_events".
     */
    static final String PARTITION_TABLE_NAME = "%s_events";
    static final String SUB_PARTITION_TABLE_NAME = "%s_%d_%s";
    /**
     * Width of the event-id range each sub-partition covers.
     */
    private static final long CHUNK_OF_SUB_PARTITION = 1_000_000L;

    /**
     * Uses ">=" so the cursor event itself comes back as the first row, where loadEventBatch
     * checks it. The INNER JOIN drops any event whose blob row is missing.
     */
    private static final String SELECT_EVENTS = """
            SELECT e.tenant_id, e.event_id, e.repo_key, mb.message_blob, e.path, e.event_type, e.event_time,
                e.blob_id, e.trace_context
            FROM events e
            INNER JOIN message_blobs mb ON e.tenant_id = mb.tenant_id AND e.blob_id = mb.message_blob_id
            WHERE e.tenant_id = ? AND e.repo_key = ? AND e.event_id >= ?
            ORDER BY e.event_id ASC
            LIMIT ?\
            """;

    private static final String LOAD_FIRST_EVENT = """
            SELECT e.tenant_id, e.event_id, e.repo_key, mb.message_blob, e.path, e.event_type, e.event_time,
                e.blob_id, e.trace_context
            FROM events e
            INNER JOIN message_blobs mb ON e.tenant_id = mb.tenant_id AND e.blob_id = mb.message_blob_id
            WHERE e.tenant_id = ? AND e.repo_key = ?
            ORDER BY e.event_id ASC
            LIMIT 1\
            """;

    /**
     * LIMIT 1 stops at the first matching row, since only existence matters.
     */
    private static final String HAS_EVENTS_BEFORE_SQL = """
            SELECT 1 FROM events WHERE tenant_id = ? AND repo_key = ? AND event_time <= ? LIMIT 1\
            """;

    private final JdbcHelper jdbcHelper;

    public EventsDaoImpl(JdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * Runs in a fixed order: the sequence first, then the tenant partition, then a sub-partition
     * that names that partition as its parent, so the partition must already exist.
     */
    @Override
    public void createPreRequirements(String tenant) throws SQLException {
        String seqName = format(SEQ_NAME, tenant);
        createSequence(seqName, jdbcHelper);

        String partitionTableName = format(PARTITION_TABLE_NAME, tenant);
        createPartition(tenant, partitionTableName, EVENTS_TABLE_NAME, EVENT_ID, jdbcHelper);
        // Only the first id range, 0 to 1,000,000, is created here.
        createSubPartition(tenant, 0, CHUNK_OF_SUB_PARTITION);
    }

    private void createSubPartition(String tenant, long start, long end) throws SQLException {
        // The number is taken from the upper bound. For example, end 1,000,000 gives 1, so tenant
        // "t1" gets "t1_1_events".
        long partitionNum = end / CHUNK_OF_SUB_PARTITION;
        String subPartitionName = String.format(SUB_PARTITION_TABLE_NAME, tenant, partitionNum, EVENTS_TABLE_NAME);
        String parentTableName = format(PARTITION_TABLE_NAME, tenant);
        DbUtils.createSubPartition(subPartitionName, parentTableName, start, end, jdbcHelper);
    }

    @Override
    public List<ArtifactEvent> loadEventBatch(StreamId streamId, long lastProcessedEventId, int eventCount) throws
            SQLException, StreamOutOfSyncException {
        List<ArtifactEvent> artifactEvents = new ArrayList<>();
        // The query asks for eventCount + 1 rows because the first row is the cursor event, which
        // is checked and not returned. With cursor 40 and count 10, the limit is 11, and at most
        // 10 events after 40 are returned.
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_EVENTS, streamId.tenantId(),
                streamId.localRepoKey(), lastProcessedEventId, eventCount + 1)) {
            // An empty result means even the cursor event is gone, so the stream cannot resume.
            if (!resultSet.next()) {
                throw new StreamOutOfSyncException(
                        "No events found in the stream, not even the last processed event.");
            }

            long firstEventId = resultSet.getLong(EVENT_ID);
            // When the lowest id at or after the cursor is not the cursor itself, the cursor event
            // is no longer in the table, and the stream is treated as out of sync instead of
            // silently skipping ahead.
            if (firstEventId != lastProcessedEventId) {
                throw new StreamOutOfSyncException(format(
                        "Cursor is at event %s, first available event is %s",
                        lastProcessedEventId,
                        firstEventId
                ));
            }

            // The first row was already consumed by the check above, so this loop starts at the
            // first new event.
            while (resultSet.next()) {
                ArtifactEvent artifactEvent = ArtifactEvent.builder()
                        .action(resultSet.getString(EVENT_TYPE))
                        .eventId(resultSet.getLong(EVENT_ID))
                        .repoTenantId(new RepoTenantId(resultSet.getString(TENANT_ID), resultSet.getString(REPO_KEY)))
                        .blob(resultSet.getBytes(MESSAGE_BLOB))
                        .path(resultSet.getString(PATH))
                        .eventTime(Instant.ofEpochMilli(resultSet.getLong(EVENT_TIME)))
                        .blobId(resultSet.getLong(BLOB_ID))
                        .traceContext(resultSet.getString(TRACE_CONTEXT))
                        .build();
                artifactEvents.add(artifactEvent);
            }
        }
        return artifactEvents;
    }

    @Override
    public List<ArtifactEvent> loadUnsynced(StreamId streamId) throws SQLException {
        // Ignores any cursor and returns at most one event, the one with the lowest id for the
        // repo, or an empty list.
        try (ResultSet resultSet = jdbcHelper.executeSelect(LOAD_FIRST_EVENT, streamId.tenantId(),
                streamId.localRepoKey())) {
            if (resultSet.next()) {
                return List.of(ArtifactEvent.builder()
                        .action(resultSet.getString(EVENT_TYPE))
                        .eventId(resultSet.getLong(EVENT_ID))
                        .repoTenantId(new RepoTenantId(resultSet.getString(TENANT_ID), resultSet.getString(REPO_KEY)))
                        .blob(resultSet.getBytes(MESSAGE_BLOB))
                        .path(resultSet.getString(PATH))
                        .eventTime(Instant.ofEpochMilli(resultSet.getLong(EVENT_TIME)))
                        .blobId(resultSet.getLong(BLOB_ID))
                        .traceContext(resultSet.getString(TRACE_CONTEXT))
                        .build());
            } else {
                return List.of();
            }
        }
    }

    @Override
    public List<String> getPartitions() throws SQLException {
        return DbUtils.getPartitions(jdbcHelper, EVENTS_TABLE_NAME);
    }

    @Override
    public boolean hasEventsBeforeSnapshot(RepoTenantId repoTenantId, Instant snapshotTime) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect(HAS_EVENTS_BEFORE_SQL,
                repoTenantId.tenantId(), repoTenantId.repoKey(), snapshotTime.toEpochMilli())) {
            // True if at least one row matched.
            return rs.next();
        }
    }
}
