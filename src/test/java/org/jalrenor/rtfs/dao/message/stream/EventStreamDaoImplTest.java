/*
 * Integration tests for EventStreamDao, run against the database container with Spring injecting
 * the DAOs. Each test seeds stream and event rows through an EventInserter that is built in setUp
 * and cleared by cleanup after the test. The tests then check how the DAO reads a stream's last
 * processed event id, initializes it and advances it. A stream whose first two parts are a tenant
 * and a repo is expected to see only events whose RepoTenantId has that same tenant and repo.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.jalrenor.rtfs.dao.message.stream.EventsTestUtils.eventBuilder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import org.jalrenor.rtfs.DaoConfigBeans;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventStreamDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamOutOfSyncException;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dao.DatabaseContainer;
import org.jalrenor.rtfs.server.FederationAppConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

@ExtendWith({BaseLifecycleTestConfiguration.class, DatabaseContainer.class, SpringExtension.class})
@ContextConfiguration(classes = {FederationAppConfiguration.class, DaoConfigBeans.class})
class EventStreamDaoImplTest {

    @Autowired
    private EventStreamDao eventStreamDao;
    @Autowired
    private MessageBlobsDao messageBlobsDao;
    @Autowired
    private EventsDao eventsDao;
    // Rebuilt before each test from the container's JDBC helper and the injected DAOs; cleanup
    // calls this same instance to remove what the test inserted.
    private EventInserter eventInserter;

    // Reference instant; every event time in these tests is an offset in seconds from it, so the
    // ordering checks depend only on the offsets.
    static final Instant BASE_TIME = Instant.parse("2023-01-01T12:00:00Z");

    @BeforeEach
    void setUp() {
        eventInserter = new EventInserter(DatabaseContainer.getJdbcHelper(), messageBlobsDao, eventsDao);
    }

    @AfterEach
    void cleanup() throws SQLException {
        eventInserter.cleanup();
    }

    @Test
    void testLoadLastProcessedEventIdExistingStream() throws SQLException, StreamOutOfSyncException {
        StreamId id = new StreamId("tenant", "repo1", "jpd_id", "repo11");
        // The stored value 5 must come back unchanged.
        eventInserter.insertStream(id, 5L);
        assertEquals(5L, eventStreamDao.loadLastProcessedEventId(id));
    }

    @Test
    void testLoadLastProcessedEventIdUnknownStream() {
        StreamId id = new StreamId("tenant", "repo1", "jpd_id", "repo11");
        // No stream row exists, so reading its position is expected to fail with
        // StreamOutOfSyncException rather than return a default.
        assertThrows(StreamOutOfSyncException.class, () -> eventStreamDao.loadLastProcessedEventId(id));
    }

    @Test
    void testLoadLastProcessedEventIdUninitializedStream() throws SQLException, StreamOutOfSyncException {
        StreamId id = new StreamId("tenant", "repo1", "jpd_id", "repo11");
        // A stored id of 0 is treated like a missing stream, so the load is expected to throw.
        eventInserter.insertStream(id, 0L);
        assertThrows(StreamOutOfSyncException.class, () -> eventStreamDao.loadLastProcessedEventId(id));
    }

    @Test
    void testLoadNextEventTime() throws SQLException, StreamOutOfSyncException {
        // After id 1, ids 2 and 4 are pending for tenant/repo1; id 3 belongs to other_repo and
        // must be ignored.
        List<ArtifactEvent> events = List.of(
                eventBuilder(1L).repoTenantId(new RepoTenantId("tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(10)).build(),
                eventBuilder(2L).repoTenantId(new RepoTenantId("tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(20)).build(),
                eventBuilder(3L).repoTenantId(new RepoTenantId("tenant", "other_repo")).eventTime(BASE_TIME.plusSeconds(30)).build(),
                eventBuilder(4L).repoTenantId(new RepoTenantId("tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(40)).build()
        );

        eventInserter.insertEvents(events);

        StreamId id = new StreamId("tenant", "repo1", "jpd_id", "repo11");
        eventInserter.insertStream(id, 1L);

        // With last processed id 1, the next matching event is id 2 at +20 s, so its time wins
        // over id 3 (+30 s, other repo) and id 4 (+40 s, later).
        assertThat(eventStreamDao.loadNextEventTime(id)).hasValue(BASE_TIME.plusSeconds(20));
    }

    @Test
    void testLoadNextEventTimeNoPendingEvents() throws SQLException, StreamOutOfSyncException {
        List<ArtifactEvent> events = List.of(
                eventBuilder(1L).repoTenantId(new RepoTenantId("tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(10)).build(),
                eventBuilder(3L).repoTenantId(new RepoTenantId("tenant", "other_repo")).eventTime(BASE_TIME.plusSeconds(30)).build()
        );

        eventInserter.insertEvents(events);

        StreamId id = new StreamId("tenant", "repo1", "jpd_id", "repo11");
        eventInserter.insertStream(id, 1L);

        // Only id 1 exists for repo1 and it is already processed, so there is no next time; the
        // other_repo event at +30 s does not count.
        assertThat(eventStreamDao.loadNextEventTime(id)).isEmpty();
    }

    @Test
    void testLoadNextEventTimeUnknownStream() throws SQLException {
        List<ArtifactEvent> events = List.of(
                eventBuilder(1L).repoTenantId(new RepoTenantId("tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(10)).build(),
                eventBuilder(3L).repoTenantId(new RepoTenantId("tenant", "other_repo")).eventTime(BASE_TIME.plusSeconds(30)).build()
        );

        eventInserter.insertEvents(events);

        StreamId id = new StreamId("tenant", "repo1", "jpd_id", "repo11");
        // Events exist but no stream row was inserted, so the lookup is expected to throw instead
        // of returning empty.
        assertThrows(StreamOutOfSyncException.class, () -> eventStreamDao.loadNextEventTime(id));
    }

    @Test
    void testTryInitStreamNoEvents() throws SQLException {
        StreamId id = new StreamId("tenant", "repo1", "url", "repo11");

        // With no events stored, initialization reports false, and the next assertion shows it
        // leaves no stream behind.
        assertFalse(eventStreamDao.tryInitStream(id, BASE_TIME));

        assertThrows(StreamOutOfSyncException.class, () -> eventStreamDao.loadLastProcessedEventId(id));
    }

    @Test
    void testTryInitStreamWithEvents() throws SQLException, StreamOutOfSyncException {
        // Snapshot at +40 s: ids 1 and 2 (tenant/repo1 at +10 s) fall before it, id 3 has another
        // repo, id 4 another tenant, and id 5 at +50 s is after the snapshot.
        List<ArtifactEvent> events = List.of(
                eventBuilder(1L).repoTenantId(new RepoTenantId("tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(10)).build(),
                eventBuilder(2L).repoTenantId(new RepoTenantId("tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(10)).build(),
                eventBuilder(3L).repoTenantId(new RepoTenantId("tenant", "other_repo")).eventTime(BASE_TIME.plusSeconds(30)).build(),
                eventBuilder(4L).repoTenantId(new RepoTenantId("other_tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(30)).build(),
                eventBuilder(5L).repoTenantId(new RepoTenantId("tenant", "repo1")).eventTime(BASE_TIME.plusSeconds(50)).build()
        );

        eventInserter.insertEvents(events);

        StreamId id = new StreamId("tenant", "repo1", "url", "repo11");
        assertTrue(eventStreamDao.tryInitStream(id, BASE_TIME.plusSeconds(40)));

        // Initialization sets the last processed id to the highest matching event before the
        // snapshot, which is 2 here.
        assertEquals(2L, eventStreamDao.loadLastProcessedEventId(id));
    }

    @Test
    void testUpdateLastProcessedEventId() throws SQLException, StreamOutOfSyncException {
        StreamId id = new StreamId("tenant", "repo1", "jpd_id", "repo11");
        eventInserter.insertStream(id, 5L);

        // Moving forward from 5 to 20 is applied.
        eventStreamDao.updateLastProcessedEventId(id, 20L);
        assertEquals(20L, eventStreamDao.loadLastProcessedEventId(id));
    }

    @Test
    void testUpdateLastProcessedEventIdDoesntGoBackwards() throws SQLException, StreamOutOfSyncException {
        StreamId id = new StreamId("tenant", "repo1", "jpd_id", "repo11");
        eventInserter.insertStream(id, 5L);

        // 3 is below the stored 5, so the update is expected to keep 5.
        eventStreamDao.updateLastProcessedEventId(id, 3L);
        assertEquals(5L, eventStreamDao.loadLastProcessedEventId(id));
    }
}
