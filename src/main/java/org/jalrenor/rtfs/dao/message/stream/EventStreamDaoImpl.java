/*
 * Keeps one cursor row per stream in stream_cursors, keyed by tenant, local repo key, remote JPD
 * id and remote repo key, holding the id of the last event the stream has processed. tryInitStream
 * creates or resets that cursor to the newest event at or before a snapshot time.
 * loadLastProcessedEventId and loadNextEventTime read the cursor and raise
 * StreamOutOfSyncException when the row is missing or, for the first, when the cursor holds 0.
 * updateLastProcessedEventId can only move the cursor forward. Every query goes through the single
 * injected JdbcHelper.
 */
package org.jalrenor.rtfs.dao.message.stream;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.rtfs.db.dao.EventStreamDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamOutOfSyncException;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.storage.JdbcHelper;

@RequiredArgsConstructor
public class EventStreamDaoImpl implements EventStreamDao {
    private static final String SELECT_LAST_PROCESSED_EVENT_ID = """
            SELECT last_processed_event_id FROM stream_cursors
            WHERE tenant_id = ? AND repo_key = ? AND remote_jpd_id = ? AND remote_repo_key = ?\
            """;
    /**
     * The LEFT OUTER JOIN still yields one row when no event is newer than the cursor, with a null
     * event_time in that case. Ordering by event_id with LIMIT 1 picks the earliest event that has
     * not been processed yet.
     */
    private static final String SELECT_NEXT_EVENT_TIME = """
            SELECT event_time
            FROM stream_cursors sc LEFT OUTER JOIN events e
            ON sc.tenant_id = e.tenant_id AND sc.repo_key = e.repo_key AND e.event_id > sc.last_processed_event_id
            WHERE sc.tenant_id = ? AND sc.repo_key = ? AND sc.remote_jpd_id = ? AND sc.remote_repo_key = ?
            ORDER BY e.event_id
            LIMIT 1\
            """;
    /**
     * An INSERT from an aggregate SELECT always produces exactly one row, and COALESCE turns "no
     * events at or before the snapshot" into 0. ON CONFLICT overwrites an existing cursor, so
     * calling this again resets it rather than failing. The first four parameters are the cursor
     * key and the last three filter the events.
     */
    private static final String TRY_INIT_STREAM = """
            INSERT INTO stream_cursors
            (tenant_id, repo_key, remote_jpd_id, remote_repo_key, last_processed_event_id)
            SELECT ?, ?, ?, ?, COALESCE(MAX(event_id), 0) FROM events
            WHERE tenant_id = ? AND repo_key = ? AND event_time <= ?
            ON CONFLICT (tenant_id, repo_key, remote_jpd_id, remote_repo_key)
            DO UPDATE SET last_processed_event_id = EXCLUDED.last_processed_event_id\
            """;
    /**
     * The "last_processed_event_id < ?" guard makes the update forward-only: a repeated or older
     * id leaves the row untouched.
     */
    private static final String UPDATE_LAST_PROCESSED_EVENT_ID = """
            UPDATE stream_cursors
            SET last_processed_event_id = ?
            WHERE tenant_id = ? AND repo_key = ? AND remote_jpd_id = ? AND remote_repo_key = ?
                AND last_processed_event_id < ?\
            """;

    public static final String LAST_PROCESSED_EVENT_ID_COLUMN = "last_processed_event_id";
    public static final String EVENT_TIME_COLUMN = "event_time";

    private final JdbcHelper federatedJdbcHelper;

    @Override
    public long loadLastProcessedEventId(StreamId streamId) throws StreamOutOfSyncException, SQLException {
        try (ResultSet resultSet = federatedJdbcHelper.executeSelect(SELECT_LAST_PROCESSED_EVENT_ID,
                streamId.tenantId(), streamId.localRepoKey(), streamId.remoteJpdId(), streamId.remoteRepoKey())) {
            if (!resultSet.next()) {
                // No row at all means tryInitStream never ran for this stream key.
                throw new StreamOutOfSyncException("Stream was never created.");
            }
            long eventId = resultSet.getLong(LAST_PROCESSED_EVENT_ID_COLUMN);
            // 0 is the value tryInitStream stores when no event existed at or before the snapshot,
            // so there is no real event to resume from.
            if (eventId == 0) {
                throw new StreamOutOfSyncException("Stream is out of sync because no events were available when " +
                        "synchronization attempt was made");
            }
            return eventId;
        }
    }

    @Override
    public Optional<Instant> loadNextEventTime(StreamId streamId) throws SQLException, StreamOutOfSyncException {
        try (ResultSet resultSet = federatedJdbcHelper.executeSelect(SELECT_NEXT_EVENT_TIME, streamId.tenantId(),
                streamId.localRepoKey(), streamId.remoteJpdId(), streamId.remoteRepoKey())) {
            if (!resultSet.next()) {
                // The outer join always returns a row while the cursor exists, so an empty result
                // can only mean the cursor row is absent.
                throw new StreamOutOfSyncException("Stream was not created or is out of sync.");
            }
            // JDBC getLong returns 0 for SQL NULL, so the null event_time from the outer join,
            // meaning no newer event, becomes 0 and then Optional.empty().
            long eventTime = resultSet.getLong(EVENT_TIME_COLUMN);
            if (eventTime == 0) {
                return Optional.empty();
            }
            return Optional.of(Instant.ofEpochMilli(eventTime));
        }
    }

    @Override
    public boolean tryInitStream(StreamId streamId, Instant snapshotTime) throws SQLException {
        //This query needs 3 actions:
        //1. Create a stream cursor by inserting a row into stream_cursors table
        //2. Find the largest event_id from events table is between 0 and the event that was inserted just before
        //   the snapshot started.
        //3. Update the last_processed_event_id column of the newly created stream_cursors row with the largest event_id
        //   which is before snapshot.

        Object[] params = {
                streamId.tenantId(), streamId.localRepoKey(), streamId.remoteJpdId(), streamId.remoteRepoKey(),
                streamId.tenantId(), streamId.localRepoKey(), snapshotTime.toEpochMilli()
        };

        // Names the column that is read back from the returned result set below.
        String[] columns = {LAST_PROCESSED_EVENT_ID_COLUMN};
        ArrayList<Object[]> paramList = new ArrayList<>();
        // The single parameter set is wrapped in a list only to fit the bulk-update call.
        paramList.add(params);

        try (ResultSet resultSet = federatedJdbcHelper.executeBulkUpdate(TRY_INIT_STREAM, columns, paramList)) {
            if (!resultSet.next()) {
                throw new IllegalStateException("Inserted a stream without event ID");
            }
            // The result is true only when some event existed at or before the snapshot. For
            // example, with events 5 and 7 before the snapshot, 7 is stored and true is returned;
            // with none, 0 is stored and false is returned.
            return resultSet.getLong(LAST_PROCESSED_EVENT_ID_COLUMN) != 0;
        }
    }

    @Override
    public void updateLastProcessedEventId(StreamId streamId, long eventId) throws SQLException {
        // eventId is bound twice: first as the new value, last as the forward-only guard.
        federatedJdbcHelper.executeUpdate(UPDATE_LAST_PROCESSED_EVENT_ID, eventId, streamId.tenantId(),
                streamId.localRepoKey(), streamId.remoteJpdId(), streamId.remoteRepoKey(), eventId);
    }
}
