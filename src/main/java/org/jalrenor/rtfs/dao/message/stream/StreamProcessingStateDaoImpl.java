/*
 * Keeps per-stream delivery state in stream_processing_state, where each row is keyed by tenant,
 * local repository, remote_jpd_id and remote repository and holds a received time, a processed
 * time, an assignment flag and an assignment time. updateActiveStreams stores the given time as
 * the received time. pickAndMarkAssigned gives workers unassigned streams whose received time is
 * past their processed time and flags them assigned. advanceLastProcessedEventTime moves the
 * processed time forward only while the caller still holds the stream. markUnassigned releases one
 * stream, and unassignAbandonedStreams frees assigned streams that stalled before a cutoff. Each
 * public method rethrows SQLException as StreamProcessingStateException.
 */
package org.jalrenor.rtfs.dao.message.stream;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.StreamProcessingStateException;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.storage.JdbcHelper;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
public class StreamProcessingStateDaoImpl implements StreamProcessingStateDao {
    private final JdbcHelper federatedJdbcHelper;
    public static final String STREAM_PROCESSING_STATE_TABLE_NAME = "stream_processing_state";
    /**
     * A new row takes the time as its received time; an existing row has it overwritten by the
     * sixth parameter with no comparison to the stored value.
     */
    private static final String UPSERT_STREAM_PROCESSING_STATE = "INSERT INTO stream_processing_state " +
            "(tenant_id, repo_key, remote_jpd_id, remote_repo_key, last_received_event_time) VALUES (?, ?, ?, ?, ?) " +
            "ON CONFLICT (tenant_id, repo_key, remote_jpd_id, remote_repo_key) " +
            "DO UPDATE SET last_received_event_time = ?";
    private static final String MARK_ASSIGNED = "UPDATE stream_processing_state " +
            "SET is_assigned = TRUE, assignment_time = ? " +
            "WHERE tenant_id = ? AND repo_key = ? AND remote_jpd_id = ? AND remote_repo_key = ?";
    private static final String MARK_UNASSIGNED = "UPDATE stream_processing_state " +
            "SET is_assigned = FALSE " +
            "WHERE tenant_id = ? AND repo_key = ? AND remote_jpd_id = ? AND remote_repo_key = ?";
    /**
     * The "last_processed_event_time < ?" guard only moves the time forward. An equal or later
     * stored time, a NULL, a missing row, or an assignment later than the time (the stream was
     * handed out again after the caller loaded its events) updates nothing. An unassigned row
     * keeps its time, and RETURNING is_assigned lets the caller see that it no longer owns the
     * stream.
     */
    private static final String ADVANCE_STREAM_LAST_PROCESSED_EVENT_TIME = "UPDATE stream_processing_state " +
            "SET last_processed_event_time = CASE WHEN is_assigned THEN ? ELSE last_processed_event_time END " +
            "WHERE tenant_id = ? AND repo_key = ? AND remote_jpd_id = ? AND remote_repo_key = ? " +
            "AND last_processed_event_time < ? AND assignment_time <= ? " +
            "RETURNING is_assigned";
    /**
     * With cutoff 10:00, a stream assigned at 09:50 and processed to 09:40 is freed; one processed
     * to 10:05 or assigned at 10:01 keeps its worker.
     */
    private static final String UNASSIGN_ABANDONED_STREAMS = "UPDATE stream_processing_state " +
            "SET is_assigned = FALSE " +
            "WHERE last_processed_event_time < ? AND assignment_time < ? AND is_assigned = TRUE";
    /**
     * FOR UPDATE locks the picked rows until the transaction ends, and SKIP LOCKED passes over
     * rows another picker holds, so concurrent picks get disjoint streams.
     */
    private static final String SELECT_UNASSIGNED_STREAMS = "SELECT tenant_id, repo_key, remote_jpd_id, remote_repo_key " +
            "FROM stream_processing_state " +
            "WHERE last_received_event_time > last_processed_event_time AND is_assigned = FALSE LIMIT ? FOR UPDATE SKIP LOCKED";


    @Override
    public void updateActiveStreams(final Collection<StreamId> streamIds, final Instant time)
            throws StreamProcessingStateException {

        try {
            // Each stream is one batch entry; the time fills both the VALUES slot and the DO
            // UPDATE slot.
            federatedJdbcHelper.executeBulkUpdate(UPSERT_STREAM_PROCESSING_STATE, createParams(
                    streamIds,
                    streamId -> new Object[] {
                            streamId.tenantId(),
                            streamId.localRepoKey(),
                            streamId.remoteJpdId(),
                            streamId.remoteRepoKey(),
                            Timestamp.from(time),
                            Timestamp.from(time)
                    }
            ));
        } catch (SQLException exception) {
            throw new StreamProcessingStateException(exception.getMessage(), "failed to add the streams", exception);
        }
    }

    /**
     * Loading and marking share one READ_COMMITTED transaction, so the row locks from the select
     * still hold when is_assigned is set. A wrapped SQLException triggers the rollback.
     */
    @Override
    @Transactional(
            isolation = Isolation.READ_COMMITTED,
            rollbackFor = StreamProcessingStateException.class
    )
    public List<StreamId> pickAndMarkAssigned(final int streamCountLimit, final Instant assignmentTime)
            throws StreamProcessingStateException {

        try {
            final List<StreamId> streamIds = loadUnassignedStreams(streamCountLimit);
            markAssigned(streamIds, assignmentTime);
            return streamIds;
        } catch (SQLException exception) {
            throw new StreamProcessingStateException(
                    exception.getMessage(), "failed to mark assigned the streams", exception);
        }
    }


    /**
     *
     * @param streamId the stream which is been processed by the executing thread
     * @param time new time after processing the event on specific stream
     * @return True, if this thread can advance the stream processed time
     *         False, if
     *          1. another worker hijacked the stream
     *          2. or this worker lost the stream for some reason
     */
    public boolean advanceLastProcessedEventTime(final StreamId streamId, final Instant time)
            throws StreamProcessingStateException {

        // One timestamp fills three placeholders: the new value, the forward-only guard and the
        // assignment bound. With stored 10:00, assignment 09:50 and new 10:05, the row updates and
        // the call returns true. If the stream was reassigned at 10:10, no row matches and it
        // returns false.
        final Timestamp timestamp = Timestamp.from(time);
        // Naming is_assigned as the returned column brings the RETURNING value back through the
        // result set of this one-entry batch.
        try (final ResultSet resultSet = federatedJdbcHelper.executeBulkUpdate(
                ADVANCE_STREAM_LAST_PROCESSED_EVENT_TIME, new String[]{"is_assigned"},
                createParams(
                        List.of(streamId),
                        id -> new Object[]{
                                timestamp,
                                id.tenantId(),
                                id.localRepoKey(),
                                id.remoteJpdId(),
                                id.remoteRepoKey(),
                                timestamp,
                                timestamp
                        }
                )
        )) {
            // No row returned means the guard, the key or the assignment time did not match, and the
            // time was not written.
            if (!resultSet.next()) {
                log.warn("Another worker hijacked stream {}.", streamId);
                return false;
            }
            // The time was left as it was.
            if (!resultSet.getBoolean("is_assigned")) {
                log.warn("The stream {} is no longer assigned to a worker", streamId);
                return false;
            }
            return true;
        } catch (SQLException exception) {
            throw new StreamProcessingStateException(exception.getMessage(),
                    "failed to set last processed event time to a stream", exception);
        }
    }

    @Override
    public void unassignAbandonedStreams(final Instant time) throws StreamProcessingStateException {
        try {
            // The same cutoff fills both placeholders, for the processed time and the assignment
            // time.
            final Timestamp cutTime = Timestamp.from(time);
            final int updatedRowsCount = federatedJdbcHelper.executeUpdate(
                    UNASSIGN_ABANDONED_STREAMS,
                    cutTime, cutTime
            );
            if (updatedRowsCount > 0) {
                log.warn("Unassigned {} abandoned workers", updatedRowsCount);
            }
        } catch (SQLException e) {
            throw new StreamProcessingStateException(e.getMessage(),
                    "failed to unassign abandoned streams", e);
        }
    }

    /**
     * Maps each stream to its parameter array in collection order, giving one batch entry per
     * stream.
     */
    private List<Object[]> createParams(final Collection<StreamId> streamIds,
                                        final Function<StreamId, Object[]> func) {
        return streamIds.stream().map(func).toList();
    }

    private List<StreamId> loadUnassignedStreams(final int streamCountLimit) throws SQLException {
        final List<StreamId> streamIds = new ArrayList<>();
        // The limit bounds how many rows are returned and locked; with no ORDER BY, which eligible
        // streams come back is not fixed.
        try (final ResultSet resultSet = federatedJdbcHelper.executeSelect(
                SELECT_UNASSIGNED_STREAMS, streamCountLimit
        )) {
            while (resultSet.next()) {
                final String tenantId = resultSet.getString("tenant_id");
                final String repoKey = resultSet.getString("repo_key");
                final String remoteJpdId = resultSet.getString("remote_jpd_id");
                final String remoteRepoKey = resultSet.getString("remote_repo_key");

                streamIds.add(
                        new StreamId(
                                tenantId,
                                repoKey,
                                remoteJpdId,
                                remoteRepoKey
                        )
                );

            }
        }
        return streamIds;
    }

    /**
     * Every stream in the batch gets the same assignment time, which advanceLastProcessedEventTime
     * later checks with assignment_time <= ?.
     */
    private void markAssigned(final List<StreamId> streamIds, final Instant assignmentTime) throws SQLException {
        federatedJdbcHelper.executeBulkUpdate(
                MARK_ASSIGNED,
                createParams(
                        streamIds,
                        streamId -> new Object[] {
                                Timestamp.from(assignmentTime),
                                streamId.tenantId(),
                                streamId.localRepoKey(),
                                streamId.remoteJpdId(),
                                streamId.remoteRepoKey()
                        }
                )
        );
    }

    /**
     * Clears only the flag, with no owner check, and keeps both times and assignment_time. The
     * stream can be picked again while its received time is past its processed time.
     */
    @Override
    public void markUnassigned(final StreamId streamId) throws StreamProcessingStateException {
        try {
            federatedJdbcHelper.executeUpdate(
                    MARK_UNASSIGNED,
                    streamId.tenantId(),
                    streamId.localRepoKey(),
                    streamId.remoteJpdId(),
                    streamId.remoteRepoKey()
            );
        } catch (SQLException exception) {
            throw new StreamProcessingStateException(exception.getMessage(),
                    "Failed unassigning stream sending to " + streamId.remoteJpdId() + ", " + streamId.remoteRepoKey(),
                    exception);
        }
    }
}
