/*
 * Integration tests for EventsDao, run against the database container. setUp wires an
 * EventInserter from the container's JDBC helper and the injected DAOs, and tests seed events
 * through it. cleanup removes them after each test. The checks cover the per-tenant schema objects
 * that createPreRequirements creates, batch loading after a last processed id, loading unsynced
 * events, and whether events exist before a snapshot time. STREAM_ID shares its tenant and repo
 * with REPO_TENANT_ID, so only events built with REPO_TENANT_ID belong to it.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.jalrenor.rtfs.dao.message.stream.EventsTestUtils.BASE_TIME;
import static org.jalrenor.rtfs.dao.message.stream.EventsTestUtils.eventBuilder;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.jalrenor.rtfs.DaoConfigBeans;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamOutOfSyncException;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.dao.DatabaseContainer;
import org.jalrenor.rtfs.server.FederationAppConfiguration;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@ExtendWith({BaseLifecycleTestConfiguration.class, DatabaseContainer.class, SpringExtension.class})
@ContextConfiguration(classes = {FederationAppConfiguration.class, DaoConfigBeans.class})
@EnableTransactionManagement
class EventsDaoImplTest {

    public static final StreamId STREAM_ID = new StreamId("tenant", "repo", "jpd_id", "repo1");
    public static final RepoTenantId REPO_TENANT_ID = new RepoTenantId("tenant", "repo");
    // Shares the tenant but not the repo, so stream queries on STREAM_ID must skip events built
    // with it.
    public static final RepoTenantId OTHER_REPO_TENANT_ID = new RepoTenantId("tenant", "other_repo");

    @Autowired
    private EventsDao eventsDao;
    @Autowired
    private MessageBlobsDao messageBlobsDao;
    private EventInserter eventInserter;

    @BeforeEach
    void setUp() {
        eventInserter = new EventInserter(DatabaseContainer.getJdbcHelper(), messageBlobsDao, eventsDao);
    }

    @Test
    void testPreRequirements() throws SQLException {
        // Creating the tenant's prerequisites must succeed; the rest of the test inspects what was
        // created.
        assertDoesNotThrow(() -> eventsDao.createPreRequirements(EventsTestUtils.TENANT));

        JdbcHelper jdbcHelper = DatabaseContainer.getJdbcHelper();

        // Exactly one sequence, named by filling SEQ_NAME with the tenant, is expected among those
        // the helper returns for the suffix.
        List<String> sequences = DaoTestUtils.getSequences(EventsDaoImpl.SEQ_SUFFIX, jdbcHelper);
        assertThat(sequences).containsExactly(String.format(EventsDaoImpl.SEQ_NAME, EventsTestUtils.TENANT));

        List<String> partitioned = DaoTestUtils.getPartitioned("events", jdbcHelper);
        // The events table is expected to have one partition for the tenant, named tenant_events.
        assertThat(partitioned).containsExactly(String.format("%s_events", EventsTestUtils.TENANT));

        // That partition is itself partitioned, with a single sub-partition numbered 1, giving
        // tenant_1_events.
        List<String> subPartitioned = DaoTestUtils.getPartitioned(partitioned.get(0), jdbcHelper);
        assertThat(subPartitioned).containsExactly(String.format("%s_%d_%s", EventsTestUtils.TENANT, 1, "events"));
    }

    @Test
    void testLoadEventBatch() throws SQLException, StreamOutOfSyncException {
        List<ArtifactEvent> events = List.of(
                eventBuilder(1L).repoTenantId(REPO_TENANT_ID).build(),
                eventBuilder(2L).repoTenantId(REPO_TENANT_ID).build(),
                eventBuilder(3L).repoTenantId(OTHER_REPO_TENANT_ID).build(),
                eventBuilder(4L).repoTenantId(REPO_TENANT_ID).build(),
                eventBuilder(5L).repoTenantId(REPO_TENANT_ID).build()
        );

        eventInserter.insertEvents(events);

        // After id 1 with a limit of 2, the matching events are ids 2 and 4; id 3 is other_repo
        // and id 5 falls beyond the limit.
        List<ArtifactEvent> actualEvents = eventsDao.loadEventBatch(STREAM_ID, 1L, 2);

        // Only the set of events is checked, not their order.
        assertThat(actualEvents).containsExactlyInAnyOrder(events.get(1), events.get(3));
    }

    @Test
    void testLoadEventBatchEmptyStream() {
        // With no events stored, the batch load is expected to throw rather than return an empty
        // list.
        assertThrows(StreamOutOfSyncException.class, () -> eventsDao.loadEventBatch(STREAM_ID, 1L, 2));
    }

    @Test
    void testLoadEventBatchTooOldProcessedEvent() throws SQLException {
        List<ArtifactEvent> events = List.of(
                eventBuilder(4L).repoTenantId(REPO_TENANT_ID).build(),
                eventBuilder(5L).repoTenantId(REPO_TENANT_ID).build()
        );

        eventInserter.insertEvents(events);

        // Stored events start at id 4, so last processed id 2 leaves id 3 absent between them, and
        // the load is expected to throw.
        assertThrows(StreamOutOfSyncException.class, () -> eventsDao.loadEventBatch(STREAM_ID, 2L, 2));
    }

    @Test
    void testLoadUnsynced() throws SQLException {
        List<ArtifactEvent> events = List.of(
                eventBuilder(1L).repoTenantId(REPO_TENANT_ID).build(),
                eventBuilder(2L).repoTenantId(REPO_TENANT_ID).build()
        );

        eventInserter.insertEvents(events);

        // Of the two stored events, only id 1 is expected back.
        assertThat(eventsDao.loadUnsynced(STREAM_ID)).containsExactly(events.get(0));
    }

    @Test
    void testLoadUnsyncedEmptyStream() throws SQLException {
        assertThat(eventsDao.loadUnsynced(STREAM_ID)).isEmpty();
    }

    @Test
    void testHasEventsBeforeSnapshotTrue() throws SQLException {
        List<ArtifactEvent> events = List.of(eventBuilder(1L).repoTenantId(REPO_TENANT_ID).build());

        eventInserter.insertEvents(events);

        // The event carries the builder's default time BASE_TIME, which lies before a snapshot
        // taken 10 s later.
        assertTrue(eventsDao.hasEventsBeforeSnapshot(new RepoTenantId("tenant", "repo"), BASE_TIME.plusSeconds(10)));
    }

    @Test
    void testHasEventsBeforeSnapshotFalse() throws SQLException {
        List<ArtifactEvent> events = List.of(eventBuilder(1L).repoTenantId(REPO_TENANT_ID).build());

        eventInserter.insertEvents(events);

        // A snapshot 10 s before the event's time finds nothing earlier.
        assertFalse(eventsDao.hasEventsBeforeSnapshot(new RepoTenantId("tenant", "repo"), BASE_TIME.minusSeconds(10)));
    }

    @AfterEach
    void cleanup() throws SQLException {
        // Removes the rows this test's EventInserter added.
        eventInserter.cleanup();
    }
}
