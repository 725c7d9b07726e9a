/*
 * Tests, against a database container with a Spring context, how ShiftEventsDao moves queued
 * artifact events from events_tmp into the events table. A successful shift returns the distinct
 * repo-and-tenant pairs it moved and empties each tenant's temporary events. It also passes that
 * set to the listener in one call. Tests build state in a set order: first the blob partition and
 * blobs, so events carry real blob ids, then the temporary events, then the events table's
 * per-tenant prerequisites. In each failure case (missing events prerequisites, broken blob
 * foreign key, listener error) the events table must stay empty.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jalrenor.rtfs.DaoConfigBeans;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsTmpDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.ShiftEventsDao;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.dao.DatabaseContainer;
import org.jalrenor.rtfs.server.FederationAppConfiguration;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@ExtendWith({ BaseLifecycleTestConfiguration.class, DatabaseContainer.class, SpringExtension.class })
@ContextConfiguration(classes = {FederationAppConfiguration.class, DaoConfigBeans.class})
@EnableTransactionManagement
class ShiftEventsDaoImplTest {
    // DAOs come from the context built from FederationAppConfiguration and DaoConfigBeans, and the
    // tests read their results back through the container's JdbcHelper.
    @Autowired
    private EventsDao eventsDao;
    @Autowired
    private MessageBlobsDao messageBlobsDao;
    @Autowired
    private EventsTmpDao eventsTmpDao;
    @Autowired
    private ShiftEventsDao shiftEventsDao;
    // Passed to every shift; tests check whether it was called and with which repo-and-tenant set.
    @Mock
    ShiftEventsDao.NewEventListener listener;

    @Test
    void testShiftWithoutPreRequirements() throws SQLException, ArtifactoryFederationException {
        // events_tmp accepts the event, but the events prerequisites for "tenant" are never
        // created, so the shift itself throws.
        ArtifactEvent queueEvent = EventsTestUtils.createQueueEvent("repo", "tenant", "test.txt");
        List<ArtifactEvent> events = List.of(queueEvent);
        eventsTmpDao.insert("tenant" ,events);
        Assertions.assertThrows(SQLException.class, () -> shiftEventsDao.shiftAndDeleteTmpEvents(listener));
        // A failed shift must leave nothing in events and must not notify the listener.
        assertEventsTableIsEmpty();
        Mockito.verify(listener, Mockito.times(0)).onNewEvents(ArgumentMatchers.any());
    }

    @Test
    void testShiftEventsFailsOnForeignKey() throws SQLException, ArtifactoryFederationException {
        // Events prerequisites exist for TENANT2 but no message blob partition or blobs do, so the
        // event's blob id has no matching row and the move into events breaks the fk_blob_id
        // constraint.
        ArtifactEvent queueEvent = EventsTestUtils.createQueueEvent("repo", EventsTestUtils.TENANT2, "test.txt");
        List<ArtifactEvent> events = List.of(queueEvent);
        eventsTmpDao.insert(EventsTestUtils.TENANT2 ,events);
        eventsDao.createPreRequirements(EventsTestUtils.TENANT2);
        SQLException exception = Assertions.assertThrows(SQLException.class,
                () -> shiftEventsDao.shiftAndDeleteTmpEvents(listener));
        Assertions.assertTrue(
                exception.getMessage().contains("violates foreign key constraint \"fk_blob_id\"\n"));
        assertEventsTableIsEmpty();
        Mockito.verify(listener, Mockito.times(0)).onNewEvents(ArgumentMatchers.any());
    }

    @Test
    void testShiftEvents() throws SQLException, ArtifactoryFederationException {
        // Real blobs are inserted first so that each event's blob id satisfies the foreign key
        // from events to message blobs.
        messageBlobsDao.createPartitionPreRequirements("tenant");
        List<Long> ids = messageBlobsDao.insert("tenant",
                List.of("blob1".getBytes(), "blob2".getBytes(), "blob3".getBytes()));
        List<ArtifactEvent> events = createArtifactEvents(ids, "tenant");
        eventsTmpDao.insert("tenant", events);
        eventsDao.createPreRequirements("tenant");
        Set<RepoTenantId> reposIds = shiftEventsDao.shiftAndDeleteTmpEvents(listener);
        // Three events all in repo "repo" collapse into a single RepoTenantId in the returned set.
        assertThat(reposIds).containsExactly(new RepoTenantId("tenant", "repo"));
        List<ArtifactEvent> artifactEvents = eventsTmpDao.get("tenant");
        Assertions.assertTrue(artifactEvents.isEmpty());
        List<ArtifactEvent> returnedArtifactEvents = getEventsFromEventsTable(events.size());
        // Comparing whole events checks that every column, including event id, time, blob id and
        // trace context, survives the move unchanged.
        assertThat(events).containsExactlyElementsOf(returnedArtifactEvents);
        Mockito.verify(listener).onNewEvents(Set.of(new RepoTenantId("tenant", "repo")));
    }

    @Test
    void testShiftEventsMultipleTenants() throws SQLException, ArtifactoryFederationException {
        messageBlobsDao.createPartitionPreRequirements("tenant");
        messageBlobsDao.createPartitionPreRequirements(EventsTestUtils.TENANT2);
        List<Long> idsFirstTenant = messageBlobsDao.insert("tenant",
                List.of("blob1".getBytes(), "blob2".getBytes(), "blob3".getBytes()));
        List<Long> idsSecondTenant = messageBlobsDao.insert(EventsTestUtils.TENANT2,
                List.of("blob1".getBytes(), "blob2".getBytes(), "blob3".getBytes()));
        List<ArtifactEvent> firstTenant = createArtifactEvents(idsFirstTenant, "tenant");
        List<ArtifactEvent> secondTenant = createArtifactEvents(idsSecondTenant, EventsTestUtils.TENANT2);
        eventsTmpDao.insert("tenant", firstTenant);
        eventsTmpDao.insert(EventsTestUtils.TENANT2, secondTenant);
        eventsDao.createPreRequirements("tenant");
        eventsDao.createPreRequirements(EventsTestUtils.TENANT2);
        // The same repo name under two tenants gives two distinct RepoTenantId values, so the
        // expected set has two entries.
        Set<RepoTenantId> expectedIds =
                Set.of(new RepoTenantId("tenant", "repo"), new RepoTenantId(EventsTestUtils.TENANT2, "repo"));
        Set<RepoTenantId> repoIds = shiftEventsDao.shiftAndDeleteTmpEvents(listener);
        assertThat(repoIds).containsExactlyInAnyOrderElementsOf(expectedIds);
        // One listener call must carry both tenants' pairs together.
        Mockito.verify(listener).onNewEvents(expectedIds);
        List<ArtifactEvent> artifactEvents = eventsTmpDao.get("tenant");
        Assertions.assertTrue(artifactEvents.isEmpty());
        artifactEvents = eventsTmpDao.get(EventsTestUtils.TENANT2);
        Assertions.assertTrue(artifactEvents.isEmpty());
        List<ArtifactEvent> returnedArtifactEvents = getEventsFromEventsTable(firstTenant.size() + secondTenant.size());
        // containsAll is used because rows read from two tenant partitions without ORDER BY come
        // back in no guaranteed order.
        assertThat(returnedArtifactEvents).containsAll(firstTenant).containsAll(secondTenant);
    }

    @Test
    void testShiftEventsWithMultipleRepos() throws SQLException, ArtifactoryFederationException {
        messageBlobsDao.createPartitionPreRequirements("tenant");
        eventsDao.createPreRequirements("tenant");
        List<Long> ids = messageBlobsDao.insert("tenant",
                List.of("blob1".getBytes(), "blob2".getBytes(), "blob3".getBytes()));
        // Each blob id names its own repo, e.g. ids 1, 2, 3 give repo1, repo2, repo3, so every
        // event is in a different repo.
        List<ArtifactEvent> events = ids.stream()
                .map(id -> EventsTestUtils.createQueueEvent(String.format("repo%d", id), "tenant",
                        "test.txt", id))
                .toList();
        eventsTmpDao.insert("tenant", events);
        Set<RepoTenantId> reposPerTenant = shiftEventsDao.shiftAndDeleteTmpEvents(listener);
        // With one repo per event, the returned set has as many entries as there were blob ids.
        Assertions.assertEquals(ids.size(), reposPerTenant.size());
        List<ArtifactEvent> artifactEvents = eventsTmpDao.get("tenant");
        Assertions.assertTrue(artifactEvents.isEmpty());
    }

    @Test
    void testShiftEventsFailsOnListenerFailure() throws SQLException, ArtifactoryFederationException {
        messageBlobsDao.createPartitionPreRequirements("tenant");
        List<Long> ids = messageBlobsDao.insert("tenant", List.of("blob1".getBytes()));
        List<ArtifactEvent> events = createArtifactEvents(ids, "tenant");
        eventsTmpDao.insert("tenant", events);
        eventsDao.createPreRequirements("tenant");
        // The listener throws here; the exception must reach the caller and the events table must
        // end empty, so moved rows are not kept when notification fails.
        Mockito.doThrow(new ArtifactoryFederationException("error", "error")).when(listener)
                .onNewEvents(ArgumentMatchers.any());
        Assertions.assertThrows(ArtifactoryFederationException.class, () -> shiftEventsDao.shiftAndDeleteTmpEvents(listener));
        assertEventsTableIsEmpty();
    }
    @Test
    void testShiftEventsListenerNotCalledOnEmptyTable() throws SQLException, ArtifactoryFederationException {
        // Prerequisites exist but events_tmp is empty, so the shift must return an empty set
        // without calling the listener.
        messageBlobsDao.createPartitionPreRequirements("tenant");
        eventsDao.createPreRequirements("tenant");
        Set<RepoTenantId> reposIds = shiftEventsDao.shiftAndDeleteTmpEvents(listener);
        assertThat(reposIds).isEmpty();
        Mockito.verify(listener, Mockito.times(0)).onNewEvents(ArgumentMatchers.any());
    }

    @AfterEach
    public void cleanup() throws SQLException {
        JdbcHelper jdbcHelper = DatabaseContainer.getJdbcHelper();
        // Rows in events are removed before rows in message_blobs because events refer to blobs
        // through fk_blob_id. Partitions and sequences are then dropped so each test starts with
        // no tenant partitions and fresh id sequences.
        jdbcHelper.executeUpdate(String.format("delete from %s", "events_tmp"));
        jdbcHelper.executeUpdate(String.format("delete from %s", "events"));
        jdbcHelper.executeUpdate(String.format("delete from %s", "message_blobs"));
        DaoTestUtils.dropPartitions("message_blobs", jdbcHelper);
        DaoTestUtils.dropPartitions("events", jdbcHelper);
        DaoTestUtils.dropSequence("message_blob_id_seq", jdbcHelper);
        DaoTestUtils.dropSequence(EventsDaoImpl.SEQ_SUFFIX, jdbcHelper);
    }
    // count(*) returns a single row, so the loop asserts once that events holds no rows.
    private void assertEventsTableIsEmpty() throws SQLException {
        try (ResultSet resultSet = DatabaseContainer.getJdbcHelper()
                .executeSelect("select count(*) from events")) {
            while (resultSet.next()) {
                int count = resultSet.getInt(1);
                Assertions.assertEquals(0, count);
            }
        }
    }
    private List<ArtifactEvent> createArtifactEvents(List<Long> ids, String tenant) {
        return ids.stream()
                .map(id -> EventsTestUtils.createQueueEvent("repo", tenant, "test.txt", id))
                .toList();
    }

    // Rebuilds an ArtifactEvent from each events row. event_time holds epoch milliseconds and
    // event_type maps to the action. expectedCount only sizes the list and is not checked.
    private List<ArtifactEvent> getEventsFromEventsTable(int expectedCount) throws SQLException {
        JdbcHelper jdbcHelper = DatabaseContainer.getJdbcHelper();
        List<ArtifactEvent> returnedArtifactEvents = new ArrayList<>(expectedCount);
        try (ResultSet resultSet = jdbcHelper.executeSelect("select * from events")) {
            while (resultSet.next()) {
                returnedArtifactEvents.add(ArtifactEvent.builder()
                        .eventId(resultSet.getLong("event_id"))
                        .eventTime(Instant.ofEpochMilli(resultSet.getLong("event_time")))
                        .repoTenantId(
                                new RepoTenantId(resultSet.getString("tenant_id"),
                                        resultSet.getString("repo_key")))
                        .path(resultSet.getString("path"))
                        .action(resultSet.getString("event_type"))
                        .blobId(resultSet.getLong("blob_id"))
                        .traceContext(resultSet.getString("trace_context"))
                        .build());
            }
        }
        return returnedArtifactEvents;
    }
}
