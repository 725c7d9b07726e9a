/*
 * Tests DistributorService against a real StreamProcessingStateDao wired from DaoConfigBeans, with
 * Mockito mocks for WorkerFactory and StateInitiatorService and a clock fixed at one instant. Most
 * tests seed active streams through the dao, call run() to pick streams and start workers, then
 * call onDone with a WorkerCompletionState and check the in-memory worker ids, the assigned rows
 * in the database, or the member state reported to StateInitiatorService. Other tests swap in a
 * mocked dao that throws, to check that run() and onDone() do not let those failures escape. The
 * last test builds assignments of different ages to check which streams run() takes over.
 */
package org.jalrenor.rtfs.workers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.sql.ResultSet;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import lombok.SneakyThrows;
import org.jalrenor.rtfs.DaoConfigBeans;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.exception.StreamProcessingStateException;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.rtfs.common.rtfs.state.StateInitiatorService;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dao.DatabaseContainer;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.environment.TestAppConfigurationFakeProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

@ExtendWith({BaseLifecycleTestConfiguration.class, DatabaseContainer.class, SpringExtension.class, MockitoExtension.class})
@ContextConfiguration(classes = {DaoConfigBeans.class, DistributorServiceTest.Config.class})
class DistributorServiceTest {
    // Every timestamp in these tests is derived from this instant, so assignment and progress
    // times compare the same way on every run.
    private static final Instant BASE_TIME = Instant.parse("2023-01-01T12:00:00Z");
    // The distributor is given this fixed clock, so its notion of "now" is BASE_TIME.
    private static final Clock clock = Clock.fixed(BASE_TIME, ZoneOffset.UTC);
    // Four batch-processing periods, used as an age old enough that unassignsOnlyAbandonedStreams
    // expects an assignment with no progress since then to be taken over.
    private static final Duration ABANDONED_WORKER_TIME = Worker.MAX_BATCH_PROCESSING_TIME.multipliedBy(4);

    @Mock
    private WorkerFactory workerFactory;

    @Mock
    private StateInitiatorService stateInitiatorService;

    // Real dao, so the state that run() and onDone() change is checked in actual table rows.
    @Autowired
    private StreamProcessingStateDao dao;

    @Test
    void workersAreStartedOnce() throws ArtifactoryFederationException {
        // Three streams of one tenant with distinct local repos, remote ids and remote repo keys.
        StreamId streamId1 = new StreamId("t1", "r1", "jpd_id1", "r11");
        StreamId streamId2 = new StreamId("t1", "r2", "jpd_id2", "r21");
        StreamId streamId3 = new StreamId("t1", "r3", "jpd_id3", "r31");

        // Each createWorker call returns a fresh mock Worker, so starting a worker runs no real
        // processing.
        when(workerFactory.createWorker(any(), any()))
                .thenAnswer(i -> mock(Worker.class));
        DistributorService distributor = new DistributorService(
                workerFactory, dao, stateInitiatorService, clock);

        // The first round makes streams 1 and 2 active, and run() picks both.
        dao.updateActiveStreams(List.of(streamId1, streamId2), BASE_TIME);
        distributor.run();

        // The second round, 30 seconds later, keeps stream 2 and adds stream 3. With stream 2
        // already assigned, only stream 3 should be new.
        dao.updateActiveStreams(List.of(streamId2, streamId3), BASE_TIME.plusSeconds(30));
        distributor.run();

        // Verify all three streams are picked once
        verify(workerFactory, times(3))
                .createWorker(any(), any());
        // Three createWorker calls and these three ids show that stream 2 was not started a second
        // time.
        assertThat(distributor.getWorkerIds()).containsExactlyInAnyOrder(streamId1, streamId2, streamId3);
    }

    @Test
    void workerRemovedOnCompletion() throws ArtifactoryFederationException {
        StreamId streamId = new StreamId("t1", "r1", "jpd_id1", "r11");
        when(workerFactory.createWorker(any(), any()))
                .thenAnswer(i -> mock(Worker.class));

        // Seeding the stream before the distributor is built has the same effect as seeding after,
        // because only run() reads the dao.
        dao.updateActiveStreams(List.of(streamId), BASE_TIME);
        DistributorService distributor = new DistributorService(
                workerFactory, dao, stateInitiatorService, clock
        );

        // Verify the stream is started
        distributor.run();
        // The stream is now both held in memory and marked assigned in the table.
        assertThat(distributor.getWorkerIds()).containsExactly(streamId);

        // Verify the stream is removed after completion
        distributor.onDone(streamId, WorkerCompletionState.SUCCESS);
        assertThat(distributor.getWorkerIds()).isEmpty();
        // The table is queried directly to confirm that onDone also cleared is_assigned in the
        // database, not only the in-memory id set.
        assertEquals(0, countAssignedStreams());
    }

    @Test
    void stateChangeReportedOnError() throws ArtifactoryFederationException {
        StreamId streamId = new StreamId("t1", "r1", "url1", "r11");
        when(workerFactory.createWorker(any(), any()))
                .thenAnswer(i -> mock(Worker.class));

        dao.updateActiveStreams(List.of(streamId), BASE_TIME);
        DistributorService distributor = new DistributorService(
                workerFactory, dao, stateInitiatorService, clock
        );

        // Verify the stream is started
        distributor.run();
        assertThat(distributor.getWorkerIds()).containsExactly(streamId);

        // Verify the state change is reported
        distributor.onDone(streamId, WorkerCompletionState.ERROR);
        // The expected arguments come from the StreamId. Tenant id and local repo key form the
        // RepoTenantId, and remote repo key and remote JPD id form the Member.
        RepoTenantId rtid = new RepoTenantId(streamId.tenantId(), streamId.localRepoKey());
        Member member = new Member(streamId.remoteRepoKey(), streamId.remoteJpdId());
        verify(stateInitiatorService).updateMemberState(rtid, member, MemberStateStatus.ERROR_GENERIC);
    }

    @Test
    void stateChangeReportedOnOutOfSync() throws ArtifactoryFederationException {
        StreamId streamId = new StreamId("t1", "r1", "url1", "r11");
        when(workerFactory.createWorker(any(), any()))
                .thenAnswer(i -> mock(Worker.class));

        dao.updateActiveStreams(List.of(streamId), BASE_TIME);
        DistributorService distributor = new DistributorService(
                workerFactory, dao, stateInitiatorService, clock
        );

        // Verify the stream is started
        distributor.run();
        assertThat(distributor.getWorkerIds()).containsExactly(streamId);

        // Verify the state change is reported
        distributor.onDone(streamId, WorkerCompletionState.OUT_OF_SYNC);
        RepoTenantId rtid = new RepoTenantId(streamId.tenantId(), streamId.localRepoKey());
        Member member = new Member(streamId.remoteRepoKey(), streamId.remoteJpdId());
        // OUT_OF_SYNC maps to ERROR_OUT_OF_SYNC, while ERROR in the previous test maps to
        // ERROR_GENERIC.
        verify(stateInitiatorService).updateMemberState(rtid, member, MemberStateStatus.ERROR_OUT_OF_SYNC);
    }

    @Test
    void stateChangeNotReportedOnSuccess() throws ArtifactoryFederationException {
        StreamId streamId = new StreamId("t1", "r1", "url1", "r11");
        when(workerFactory.createWorker(any(), any()))
                .thenAnswer(i -> mock(Worker.class));

        dao.updateActiveStreams(List.of(streamId), BASE_TIME);
        DistributorService distributor = new DistributorService(
                workerFactory, dao, stateInitiatorService, clock
        );

        // Verify the stream is started
        distributor.run();
        assertThat(distributor.getWorkerIds()).containsExactly(streamId);

        // Verify no state change is reported
        distributor.onDone(streamId, WorkerCompletionState.SUCCESS);
        // A SUCCESS completion must not touch member state at all.
        verify(stateInitiatorService, times(0)).updateMemberState(any(), any(), any());
    }

    @Test
    void stateChangeNotReportedOnHijacked() throws ArtifactoryFederationException {
        StreamId streamId = new StreamId("t1", "r1", "url1", "r11");
        when(workerFactory.createWorker(any(), any()))
                .thenAnswer(i -> mock(Worker.class));

        dao.updateActiveStreams(List.of(streamId), BASE_TIME);
        DistributorService distributor = new DistributorService(
                workerFactory, dao, stateInitiatorService, clock
        );

        // Verify the stream is started
        distributor.run();
        assertThat(distributor.getWorkerIds()).containsExactly(streamId);

        // Verify no state change is reported
        distributor.onDone(streamId, WorkerCompletionState.HIJACKED);
        // HIJACKED is treated like SUCCESS: no member-state update is expected.
        verify(stateInitiatorService, times(0)).updateMemberState(any(), any(), any());
    }

    @Test
    void databaseException() throws StreamProcessingStateException {
        // A mock dao replaces the real one so that picking streams can be made to fail.
        StreamProcessingStateDao mockDao = mock(StreamProcessingStateDao.class);
        // The checked StreamProcessingStateException thrown from pickAndMarkAssigned must be
        // caught inside run().
        when(mockDao.pickAndMarkAssigned(anyInt(), any()))
                .thenThrow(new StreamProcessingStateException("error", "error", new RuntimeException()));

        DistributorService distributor = new DistributorService(
                workerFactory, mockDao, stateInitiatorService, clock);
        // Run should continue without throwing an exception
        assertDoesNotThrow(distributor::run);
    }

    @Test
    void unexpectedException() throws StreamProcessingStateException {
        StreamProcessingStateDao mockDao = mock(StreamProcessingStateDao.class);
        // Same as above, but with an unchecked exception, so run() must also catch
        // RuntimeException.
        when(mockDao.pickAndMarkAssigned(anyInt(), any()))
                .thenThrow(new RuntimeException("error"));

        DistributorService distributor = new DistributorService(
                workerFactory, mockDao, stateInitiatorService, clock);
        // Run should continue without throwing an exception
        assertDoesNotThrow(distributor::run);
    }

    @Test
    void workerRemovalFails() throws ArtifactoryFederationException {
        StreamProcessingStateDao mockDao = mock(StreamProcessingStateDao.class);
        StreamId streamId = new StreamId("t1", "r1", "jpd_id1", "r11");
        when(workerFactory.createWorker(any(), any()))
                .thenAnswer(i -> mock(Worker.class));
        // The stub returns an equal but separate StreamId instance. The markUnassigned stub below
        // still matches it because Mockito compares arguments with equals.
        when(mockDao.pickAndMarkAssigned(anyInt(), any()))
                .thenReturn(List.of(new StreamId("t1", "r1", "jpd_id1", "r11")));
        // Only the database unassign fails, and only for this stream.
        doThrow(new StreamProcessingStateException("error", "error", new RuntimeException("error")))
                .when(mockDao).markUnassigned(streamId);
        DistributorService distributor = new DistributorService(workerFactory, mockDao, stateInitiatorService, clock);

        // Verify the stream is started
        distributor.run();
        assertThat(distributor.getWorkerIds()).containsExactly(streamId);

        // Verify the DB unassign failure doesn't throw
        assertDoesNotThrow(() -> distributor.onDone(streamId, WorkerCompletionState.SUCCESS));
        // The worker is dropped from memory even though the database row could not be unassigned.
        assertThat(distributor.getWorkerIds()).isEmpty();
    }

    @Test
    void unassignsOnlyAbandonedStreams() throws StreamProcessingStateException {
        StreamId streamId1 = new StreamId("t1", "r1", "jpd_id1", "r11");
        StreamId streamId2 = new StreamId("t1", "r2", "jpd_id2", "r21");
        StreamId streamId3 = new StreamId("t1", "r3", "jpd_id3", "r31");
        // All three streams are active as of one second before BASE_TIME.
        dao.updateActiveStreams(List.of(streamId1, streamId2, streamId3), BASE_TIME.minus(Duration.ofSeconds(1)));

        // Two streams were picked up by other workers long ago; only one of them has no recent progress
        List<StreamId> oldStreams = dao.pickAndMarkAssigned(2, BASE_TIME.minus(ABANDONED_WORKER_TIME));
        // The first old assignment also has its last progress that long ago, so it counts as
        // abandoned.
        dao.advanceLastProcessedEventTime(oldStreams.get(0), BASE_TIME.minus(ABANDONED_WORKER_TIME));
        // The second old assignment shows progress at BASE_TIME, so it is still alive despite its
        // old assignment.
        dao.advanceLastProcessedEventTime(oldStreams.get(1), BASE_TIME);
        // The third stream is picked up recently, so it's not considered abandoned
        List<StreamId> newStreams = dao.pickAndMarkAssigned(1, BASE_TIME.minusSeconds(5));
        dao.advanceLastProcessedEventTime(newStreams.get(0), BASE_TIME.minus(ABANDONED_WORKER_TIME));

        // Verify only the abandoned stream is picked up again
        when(workerFactory.createWorker(any(), any()))
                .thenAnswer(i -> mock(Worker.class));
        DistributorService distributor = new DistributorService(workerFactory, dao, stateInitiatorService, clock);
        distributor.run();
        // Exactly one createWorker call: only the stream with both an old assignment and old
        // progress is taken over.
        verify(workerFactory, times(1)).createWorker(any(), any());
    }

    @TestConfiguration
    static class Config {
        @Bean
        public AppConfigurationProvider appConfigurationProvider() throws ArtifactoryFederationException {
            // Registers a fake AppConfigurationProvider for the Spring test context that builds
            // the DAO beans.
            return new TestAppConfigurationFakeProvider(true);
        }
    }

    // @SneakyThrows lets the SQLException from the query escape without a throws clause on the
    // helper.
    @SneakyThrows
    private int countAssignedStreams() {
        // Counts rows currently flagged as assigned. The try-with-resources block closes the
        // ResultSet after the count is read.
        try (ResultSet resultSet = DatabaseContainer.getJdbcHelper().executeSelect("select count(*) from stream_processing_state where is_assigned = true")) {
            // A count(*) query returns exactly one row, so next() must be true before column 1 is
            // read.
            assertTrue(resultSet.next());
            return resultSet.getInt(1);
        }
    }
}
