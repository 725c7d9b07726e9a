/*
 * Tests EventsTmpDaoImpl, built directly on the container's JDBC helper without a Spring context.
 * Each test stores events through insert, then reads them back per tenant with get or calls
 * hasEventsBeforeSnapshot. The tests expect each event to be read back under the tenant in its own
 * RepoTenantId, even when one insert call is given a different tenant.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.dao.DatabaseContainer;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith({BaseLifecycleTestConfiguration.class, DatabaseContainer.class})
class EventsTmpDaoImplTest {

    private EventsTmpDaoImpl eventsTmpDao;

    @BeforeEach
    public void init() {
        JdbcHelper jdbcHelper = DatabaseContainer.getJdbcHelper();
        eventsTmpDao = new EventsTmpDaoImpl(jdbcHelper);
    }

    @Test
    void testInsertMultipleRepos() throws SQLException {
        // Four events with four different tenants go through a single insert call.
        ArtifactEvent tenantQueueEvent = EventsTestUtils.createQueueEvent("repo", "tenant", "test.txt");
        ArtifactEvent tenant2QueueEvent = EventsTestUtils.createQueueEvent("repo2", EventsTestUtils.TENANT2, "test2.txt");
        String tenant3 = "tenant3";
        ArtifactEvent tenant3QueueEvent = EventsTestUtils.createQueueEvent("repo3", tenant3, "test3.txt");
        String tenant4 = "tenant4";
        ArtifactEvent tenant4QueueEvent = EventsTestUtils.createQueueEvent("repo4", tenant4, "test4.txt");
        List<ArtifactEvent> events = List.of(tenantQueueEvent, tenant2QueueEvent, tenant3QueueEvent, tenant4QueueEvent);

        // The first argument is "tenant" for every event, yet the assertions below expect each
        // event under its own tenant.
        eventsTmpDao.insert("tenant", events);

        assertEventExists("tenant", tenantQueueEvent);
        assertEventExists(EventsTestUtils.TENANT2, tenant2QueueEvent);
        assertEventExists(tenant3, tenant3QueueEvent);
        assertEventExists(tenant4, tenant4QueueEvent);
    }

    @Test
    void testInsertOneRepo() throws SQLException {
        ArtifactEvent tenantQueueEvent = EventsTestUtils.createQueueEvent("repo", "tenant", "test.txt");
        List<ArtifactEvent> events = List.of(tenantQueueEvent);

        eventsTmpDao.insert("tenant", events);

        assertEventExists("tenant", tenantQueueEvent);
    }

    @Test
    void testInsertLargeBulk() throws SQLException {
        List<ArtifactEvent> queueEvents = new ArrayList<>();

        // Adds 75 events for tenant, then 75 for tenant2, 150 in all, with distinct paths within
        // each tenant.
        for (int i = 0; i < 75; i++) {
            queueEvents.add(EventsTestUtils.createQueueEvent("repo", "tenant", String.format("path%d.txt", i)));
        }

        for (int i = 0; i < 75; i++) {
            queueEvents.add(EventsTestUtils.createQueueEvent("repo", EventsTestUtils.TENANT2, String.format("path%d.txt", i)));
        }

        // All 150 go through one insert call.
        eventsTmpDao.insert("tenant", queueEvents);

        List<ArtifactEvent> tenantEvents = eventsTmpDao.get("tenant");
        // Half of 150, that is 75, must come back for each tenant.
        assertEquals(queueEvents.size() / 2, tenantEvents.size());
        tenantEvents = eventsTmpDao.get(EventsTestUtils.TENANT2);
        assertEquals(queueEvents.size() / 2, tenantEvents.size());
    }

    @Test
    void testHasEventsBeforeSnapshotTrue() throws SQLException {
        eventsTmpDao.insert("tenant", List.of(EventsTestUtils.createQueueEvent("repo", "tenant", "path")));

        // createQueueEvent stamps BASE_TIME, which lies before a snapshot taken 10 s later.
        assertTrue(eventsTmpDao.hasEventsBeforeSnapshot(new RepoTenantId("tenant", "repo"), EventsTestUtils.BASE_TIME.plusSeconds(10)));
    }

    @Test
    void testHasEventsBeforeSnapshotFalse() throws SQLException {
        eventsTmpDao.insert("tenant", List.of(EventsTestUtils.createQueueEvent("repo", "tenant", "path")));

        // The snapshot is 10 s before the event time, so no event qualifies.
        assertFalse(eventsTmpDao.hasEventsBeforeSnapshot(new RepoTenantId("tenant", "repo"), EventsTestUtils.BASE_TIME.minusSeconds(10)));
    }

    // Requires the tenant to hold exactly one event equal to the inserted one, so any extra row
    // that get returns for that tenant fails the check.
    private void assertEventExists(String tenantName, ArtifactEvent queueEvent) throws SQLException {
        List<ArtifactEvent> tenantEvents = eventsTmpDao.get(tenantName);
        assertEquals(1, tenantEvents.size());
        assertEquals(queueEvent, tenantEvents.get(0));
    }
}
