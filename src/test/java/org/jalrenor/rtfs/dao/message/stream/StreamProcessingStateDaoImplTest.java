/*
 * Exercises the stream-processing-state DAO in two ways. Against a real table, each test seeds
 * rows with insertStream, calls one DAO method and reads every row back with loadStreams for
 * comparison. Against a mocked FederatedJdbcHelper that is set to throw SQLException, the DAO is
 * expected to report StreamProcessingStateException instead. The seeding and reading helpers go
 * straight to the stream_processing_state table through DatabaseContainer's helper, bypassing the
 * DAO, so assertions see exactly what was stored. Because the assertions compare the full table
 * contents, each test needs the table to start with none of its rows.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.rtfs.DaoConfigBeans;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.exception.StreamProcessingStateException;
import org.jalrenor.rtfs.common.rtfs.db.FederatedJdbcHelper;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamProcessingState;
import org.jalrenor.rtfs.dao.DatabaseContainer;
import org.jalrenor.rtfs.server.FederationAppConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

/**
 * DatabaseContainer supplies the static JDBC helper that insertStream and loadStreams use, while
 * Spring injects the DAO under test from the two listed configurations.
 */
@ExtendWith({BaseLifecycleTestConfiguration.class, DatabaseContainer.class, SpringExtension.class})
@ContextConfiguration(classes = {FederationAppConfiguration.class, DaoConfigBeans.class})
class StreamProcessingStateDaoImplTest {

    // Shared stream key for the single-row tests; it is equal to the first of the three streams
    // seeded in testPickAndMarkAssigned.
    private static final StreamId STREAM_ID = new StreamId("Acme", "Acme-repo-1", "acme.example", "Acme-repo=11");
    // Fixed reference instant; every other time in these tests is an offset from it in seconds, so
    // orderings such as 60 s before 120 s stay easy to read.
    private static final Instant BASE_TIME = Instant.parse("2023-01-01T12:00:00Z");

    // Used by the database-backed tests; the exception tests instead build their own
    // StreamProcessingStateDaoImpl around a mock helper.
    @Autowired
    private StreamProcessingStateDao streamProcessingStateDao;

    @Test
    void testUpdateActiveStreamsAllNew() throws StreamProcessingStateException, SQLException {
        // None of these ids has a row yet, so each one must be inserted rather than updated.
        List<StreamId> ids = List.of(
                new StreamId("Globex", "Globex-repo-1", "globex.example", "Globex-repo-11"),
                new StreamId("Globex", "Globex-repo-2", "globex.example", "Globex-repo-21"),
                new StreamId("Globex", "Globex-repo-3", "globex.example", "Globex-repo-31")
        );
        streamProcessingStateDao.updateActiveStreams(ids, BASE_TIME);

        // The expected states set only the id and received time, so the comparison passes only if
        // every other column the DAO writes equals the builder's defaults.
        assertThat(loadStreams()).containsExactlyInAnyOrder(
                StreamProcessingState.builder()
                        .streamId(ids.get(0))
                        .lastReceivedEventTime(BASE_TIME)
                        .build(),
                StreamProcessingState.builder()
                        .streamId(ids.get(1))
                        .lastReceivedEventTime(BASE_TIME)
                        .build(),
                StreamProcessingState.builder()
                        .streamId(ids.get(2))
                        .lastReceivedEventTime(BASE_TIME)
                        .build()
        );
    }

    @Test
    void testUpdateActiveStreamSomeExist() throws StreamProcessingStateException, SQLException {
        // Seeds one existing row at 0 s so the call below hits both the update path and the insert
        // path.
        insertStream(StreamProcessingState.builder()
                .streamId(STREAM_ID)
                .lastReceivedEventTime(BASE_TIME)
                .build());

        StreamId id2 = new StreamId("Initech", "Initech-repo-1", "initech.example", "InitechRepo-11");
        Instant newTime = BASE_TIME.plusSeconds(120);
        // The existing row's received time should move from 0 s to 120 s, and id2 should get a new
        // row at 120 s, leaving exactly two rows with no duplicate for STREAM_ID.
        streamProcessingStateDao.updateActiveStreams(List.of(STREAM_ID, id2), newTime);

        assertThat(loadStreams()).containsExactlyInAnyOrder(
                StreamProcessingState.builder()
                        .streamId(STREAM_ID)
                        .lastReceivedEventTime(newTime)
                        .build(),
                StreamProcessingState.builder()
                        .streamId(id2)
                        .lastReceivedEventTime(newTime)
                        .build()
        );
    }

    @Test
    void testPickAndMarkAssigned() throws StreamProcessingStateException, SQLException {
        Instant assignmentTime = BASE_TIME.plusSeconds(30);

        List<StreamId> acmeStreams = List.of(
                new StreamId("Acme", "Acme-repo-1", "acme.example", "Acme-repo=11"),
                new StreamId("Acme", "Acme-repo-2", "acme.example", "Acme-repo=21"),
                new StreamId("Acme", "Acme-repo-3", "acme.example", "Acme-repo=31")
        );
        // Seeds three unassigned rows through the DAO itself, so they carry whatever defaults it
        // writes for new streams.
        streamProcessingStateDao.updateActiveStreams(acmeStreams, BASE_TIME);

        // Asks for two of the three; which two is not fixed, so the assertion checks only the
        // count, the 30 s assignment time and that both picks come from the seeded set.
        streamProcessingStateDao.pickAndMarkAssigned(2, assignmentTime);
        assertThat(loadStreams())
                .filteredOn(StreamProcessingState::isAssigned, true)
                .hasSize(2)
                .allMatch(s -> s.getAssignmentTime().equals(assignmentTime))
                .allMatch(s -> acmeStreams.contains(s.getStreamId()));
    }

    @Test
    void testPickAndMarkAssignedThrowsException() throws SQLException {
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // Any select that takes SQL and one int fails, so pickAndMarkAssigned is expected to wrap
        // the SQLException in StreamProcessingStateException rather than let it escape.
        doThrow(new SQLException()).when(mockJdbc).executeSelect(anyString(), anyInt());
        StreamProcessingStateDaoImpl mockStreamProcessingStateDao = new StreamProcessingStateDaoImpl(mockJdbc);

        assertThrows(StreamProcessingStateException.class, () -> mockStreamProcessingStateDao.pickAndMarkAssigned(2, BASE_TIME));
    }

    @Test
    void testPickAndMarkAssignedWithNegativeLimit() {
        // A limit of -2 must end in StreamProcessingStateException; the test does not pin whether
        // the DAO or the database rejects it.
        assertThrows(StreamProcessingStateException.class, () -> streamProcessingStateDao.pickAndMarkAssigned(-2, BASE_TIME));
    }

    @Test
    void testAdvanceLastProcessedEventTimeNormal() throws StreamProcessingStateException, SQLException {
        // Assigned row whose processed time is 60 s; it serves as the baseline the following three
        // cases each vary in one field.
        StreamProcessingState originalState = StreamProcessingState.builder()
                .streamId(STREAM_ID)
                .lastReceivedEventTime(BASE_TIME)
                .lastProcessedEventTime(BASE_TIME.plusSeconds(60))
                .isAssigned(true)
                .build();
        insertStream(originalState);

        Instant newEventTime = BASE_TIME.plusSeconds(120);
        // Moving from 60 s to 120 s on an assigned row is accepted, and the check below shows that
        // only the processed time changed.
        assertTrue(streamProcessingStateDao.advanceLastProcessedEventTime(STREAM_ID, newEventTime));
        assertThat(loadStreams()).containsExactly(
                originalState.toBuilder()
                        .lastProcessedEventTime(newEventTime)
                        .build()
        );
    }

    @Test
    void testAdvanceLastProcessedEventTimeLostOwnership() throws StreamProcessingStateException, SQLException {
        // Identical to the normal case except that is_assigned is false, and that difference alone
        // turns the result to false.
        StreamProcessingState originalState = StreamProcessingState.builder()
                .streamId(STREAM_ID)
                .lastReceivedEventTime(BASE_TIME)
                .lastProcessedEventTime(BASE_TIME.plusSeconds(60))
                .isAssigned(false)
                .build();
        insertStream(originalState);

        Instant newEventTime = BASE_TIME.plusSeconds(120);
        assertFalse(streamProcessingStateDao.advanceLastProcessedEventTime(STREAM_ID, newEventTime));
        // The row is no longer assigned, so the processed time stays for the stream's next worker.
        assertThat(loadStreams()).containsExactly(originalState);
    }

    @Test
    void testAdvanceLastProcessedEventTimeReassigned() throws StreamProcessingStateException, SQLException {
        // The stream was handed to another worker at 90 s, after this worker loaded its events.
        StreamProcessingState originalState = StreamProcessingState.builder()
                .streamId(STREAM_ID)
                .lastReceivedEventTime(BASE_TIME)
                .lastProcessedEventTime(BASE_TIME.plusSeconds(60))
                .assignmentTime(BASE_TIME.plusSeconds(90))
                .isAssigned(true)
                .build();
        insertStream(originalState);

        // The 80 s being written is still past the stored 60 s, so the refusal rests on the 90 s
        // assignment time being later than the event time.
        assertFalse(streamProcessingStateDao.advanceLastProcessedEventTime(STREAM_ID, BASE_TIME.plusSeconds(80)));
        assertThat(loadStreams()).containsExactly(originalState);
    }

    @Test
    void testAdvanceLastProcessedEventTimeHijacked() throws StreamProcessingStateException, SQLException {
        StreamProcessingState originalState = StreamProcessingState.builder()
                .streamId(STREAM_ID)
                .lastReceivedEventTime(BASE_TIME)
                .lastProcessedEventTime(BASE_TIME.plusSeconds(120))
                .isAssigned(true)
                .build();
        insertStream(originalState);

        // 60 s is behind the stored 120 s, so the processed time is expected never to move
        // backwards, even while the row is assigned.
        Instant newEventTime = BASE_TIME.plusSeconds(60);
        assertFalse(streamProcessingStateDao.advanceLastProcessedEventTime(STREAM_ID, newEventTime));
        assertThat(loadStreams()).containsExactly(originalState);
    }

    @Test
    void testAdvanceLastProcessedEventTimeThrowsException() throws SQLException {
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // Stubs executeBulkUpdate called with SQL and two further arguments;
        // advanceLastProcessedEventTime is expected to convert the failure into
        // StreamProcessingStateException.
        doThrow(new SQLException()).when(mockJdbc).executeBulkUpdate(anyString(), any(), any());
        StreamProcessingStateDaoImpl mockStreamProcessingStateDao = new StreamProcessingStateDaoImpl(mockJdbc);

        Instant receivedEventTime = Instant.parse("2007-12-03T10:15:30.00Z");
        assertThrows(StreamProcessingStateException.class, () -> mockStreamProcessingStateDao.advanceLastProcessedEventTime(STREAM_ID, receivedEventTime));
    }

    @Test
    void testUnassignAbandonedStreams() throws SQLException, StreamProcessingStateException {
        // Assigned at 0 s and last processed at 60 s, both before the 100 s threshold, so this is
        // the one row expected to lose its assignment; all three rows have events received at 200
        // s, so each still has unprocessed work.
        StreamProcessingState abandonedStream = StreamProcessingState.builder()
                .streamId(STREAM_ID)
                .assignmentTime(BASE_TIME)
                .lastReceivedEventTime(BASE_TIME.plusSeconds(200))
                .lastProcessedEventTime(BASE_TIME.plusSeconds(60))
                .isAssigned(true)
                .build();
        // Also assigned at 0 s, but processed at 120 s, past the threshold, so recent progress
        // keeps it assigned.
        StreamProcessingState healthyStream = StreamProcessingState.builder()
                .streamId(new StreamId("tenant", "repo", "jpd_id", "remoteRepo"))
                .assignmentTime(BASE_TIME)
                .lastReceivedEventTime(BASE_TIME.plusSeconds(200))
                .lastProcessedEventTime(BASE_TIME.plusSeconds(120))
                .isAssigned(true)
                .build();
        // Processed only up to 0 s, but assigned at 110 s, past the threshold, so a recent
        // assignment keeps it even without progress.
        StreamProcessingState freshStream = StreamProcessingState.builder()
                .streamId(new StreamId("tenant", "repo2", "jpd_id", "remoteRepo2"))
                .assignmentTime(BASE_TIME.plusSeconds(110))
                .lastReceivedEventTime(BASE_TIME.plusSeconds(200))
                .lastProcessedEventTime(BASE_TIME)
                .isAssigned(true)
                .build();
        insertStream(abandonedStream);
        insertStream(healthyStream);
        insertStream(freshStream);

        streamProcessingStateDao.unassignAbandonedStreams(BASE_TIME.plusSeconds(100));
        // Only the abandoned row's is_assigned may change; every assignment and event time stays
        // as seeded.
        assertThat(loadStreams())
                .containsExactlyInAnyOrder(
                        abandonedStream.toBuilder().isAssigned(false).build(),
                        freshStream,
                        healthyStream);
    }

    @Test
    void testUnassignAbandonedStreamsThrowsException() throws SQLException {
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // Stubs executeUpdate called with SQL and two further arguments, the shape expected from
        // unassignAbandonedStreams.
        doThrow(new SQLException()).when(mockJdbc).executeUpdate(anyString(), any(), any());
        StreamProcessingStateDaoImpl mockStreamProcessingStateDao = new StreamProcessingStateDaoImpl(mockJdbc);

        Instant thresholdTime = Instant.parse("2007-12-03T10:15:30.00Z");
        assertThrows(StreamProcessingStateException.class, () -> mockStreamProcessingStateDao.unassignAbandonedStreams(thresholdTime));
    }

    @Test
    void testMarkUnassigned() throws StreamProcessingStateException, SQLException {
        StreamProcessingState originalState = StreamProcessingState.builder()
                .streamId(STREAM_ID)
                .lastReceivedEventTime(BASE_TIME)
                .lastProcessedEventTime(BASE_TIME.plusSeconds(60))
                .isAssigned(true)
                .build();
        insertStream(originalState);

        // Should flip is_assigned alone; the times seeded above must come back unchanged.
        streamProcessingStateDao.markUnassigned(STREAM_ID);
        assertThat(loadStreams()).containsExactly(
                originalState.toBuilder().isAssigned(false).build()
        );
    }

    @Test
    void testMarkUnassignedThrowsException() throws SQLException {
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // The four string matchers after the SQL line up with the four StreamId parts, so the stub
        // fires for an update keyed by the stream id.
        doThrow(new SQLException()).when(mockJdbc).executeUpdate(anyString(), anyString(), anyString(), anyString(), anyString());
        StreamProcessingStateDaoImpl mockStreamProcessingStateDao = new StreamProcessingStateDaoImpl(mockJdbc);

        assertThrows(StreamProcessingStateException.class, () -> mockStreamProcessingStateDao.markUnassigned(STREAM_ID));
    }

    // Writes all eight columns directly, so tests can seed states the DAO would not create by
    // itself, such as a row that is assigned without having been picked.
    private void insertStream(StreamProcessingState streamState) throws SQLException {
        String sql = "INSERT INTO stream_processing_state (tenant_id, repo_key, remote_jpd_id, remote_repo_key, " +
                "assignment_time, last_received_event_time, last_processed_event_time, is_assigned) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        StreamId id = streamState.getStreamId();
        // Values bind in column order; localRepoKey goes into repo_key, and each Instant is sent
        // as a JDBC Timestamp.
        DatabaseContainer.getJdbcHelper().executeUpdate(sql,
                id.tenantId(), id.localRepoKey(), id.remoteJpdId(), id.remoteRepoKey(),
                Timestamp.from(streamState.getAssignmentTime()),
                Timestamp.from(streamState.getLastReceivedEventTime()),
                Timestamp.from(streamState.getLastProcessedEventTime()),
                streamState.isAssigned());
    }

    // Reads the whole table rather than one stream, so assertions also catch rows the DAO inserted
    // or changed unexpectedly.
    private List<StreamProcessingState> loadStreams() throws SQLException {
        List<StreamProcessingState> streams = new ArrayList<>();
        // Row order is up to the database, so multi-row checks use containsExactlyInAnyOrder, and
        // containsExactly is only used where a single row exists; try-with-resources closes the
        // ResultSet after copying.
        try (ResultSet resultSet = DatabaseContainer.getJdbcHelper().executeSelect("select * from stream_processing_state")) {
            while (resultSet.next()) {
                String tenantId = resultSet.getString("tenant_id");
                String repoKey = resultSet.getString("repo_key");
                String remoteJpdId = resultSet.getString("remote_jpd_id");
                String remoteRepoKey = resultSet.getString("remote_repo_key");
                boolean isAssigned = resultSet.getBoolean("is_assigned");
                // Each time column is turned back into an Instant so the rebuilt state can equal
                // builder-made expectations field by field.
                Instant assignmentTime = resultSet.getTimestamp("assignment_time").toInstant();
                Instant lastReceivedEventTime = resultSet.getTimestamp("last_received_event_time").toInstant();
                Instant lastProcessedEventTime = resultSet.getTimestamp("last_processed_event_time").toInstant();
                streams.add(StreamProcessingState.builder()
                        .streamId(new StreamId(tenantId, repoKey, remoteJpdId, remoteRepoKey))
                        .assignmentTime(assignmentTime)
                        .lastReceivedEventTime(lastReceivedEventTime)
                        .lastProcessedEventTime(lastProcessedEventTime)
                        .isAssigned(isAssigned)
                        .build()
                );
            }
        }
        return streams;
    }
}
