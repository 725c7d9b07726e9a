/*
 * Writes events into the events_tmp table in chunks and reads them back per tenant. Each row
 * carries a blob id that refers to an already-stored payload rather than the payload bytes.
 * hasEventsBeforeSnapshot applies the same at-or-before-time existence test to events_tmp that
 * EventsDaoImpl applies to events.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.BLOB_ID;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENTS_TEMP_COLUMNS;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENTS_TMP_TABLE_NAME;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENT_ID;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENT_TIME;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.EVENT_TYPE;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.PATH;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.REPO_KEY;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.TENANT_ID;
import static org.jalrenor.rtfs.dao.message.stream.EventsConstantValues.TRACE_CONTEXT;

import com.google.common.collect.Iterables;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.rtfs.db.dao.EventsTmpDao;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.storage.JdbcHelper;

/**
 * Helper class used to insert list of queue records in tmp queue table.
 */
@Slf4j
public class EventsTmpDaoImpl implements EventsTmpDao {
    /**
     * The column order comes from EVENTS_TEMP_COLUMNS and must match the element order of each
     * parameter array built in insert.
     */
    private static final String INSERT_EVENTS_TMP_SQL = "INSERT INTO " + EVENTS_TMP_TABLE_NAME + " (" +
            EVENTS_TEMP_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Selects all columns. toQueueEvent reads them by name, so the column order does not matter.
     */
    private static final String SELECT_EVENTS_TEMP_SQL = "SELECT * FROM " + EVENTS_TMP_TABLE_NAME + " where " +
            TENANT_ID + "= ?";

    private static final String HAS_EVENTS_BEFORE_SQL =
            "SELECT 1 FROM " + EVENTS_TMP_TABLE_NAME +
                    " WHERE " + TENANT_ID + "= ? AND " + REPO_KEY + "= ? AND " + EVENT_TIME + " <= ? LIMIT 1";

    private final JdbcHelper jdbcHelper;

    public EventsTmpDaoImpl(JdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * Push list of events into tmp table given message blobs are already inserted into database.
     *
     * @param tenant all the events are for this tenant
     * @param events List of events
     * @throws SQLException when pushing data into database
     */
    @Override
    public void insert(String tenant, Collection<ArtifactEvent> events) throws SQLException {
        // Events are sent 100 at a time. For example, 250 events become three bulk calls of 100,
        // 100 and 50.
        int bulkSize = 100;
        Iterable<List<ArtifactEvent>> queueEventsBulk = Iterables.partition(events, bulkSize);
        for (List<ArtifactEvent> artifactEvents : queueEventsBulk) {
            List<Object[]> listOfParams = new ArrayList<>(bulkSize);
            for (ArtifactEvent event : artifactEvents) {
                // The element order is tenant, repo, path, type, blob id, time in epoch
                // milliseconds, trace context, matching EVENTS_TEMP_COLUMNS. The tenant is taken
                // from each event's RepoTenantId.
                listOfParams.add(new Object[]{
                        event.getRepoTenantId().tenantId(),
                        event.getRepoTenantId().repoKey(),
                        event.getPath(),
                        event.getAction(),
                        event.getBlobId(),
                        event.getEventTime().toEpochMilli(),
                        event.getTraceContext()
                });
            }
            // Each chunk is a separate call, so when a later chunk throws, the earlier chunks have
            // already been sent.
            jdbcHelper.executeBulkUpdate(INSERT_EVENTS_TMP_SQL, listOfParams);
        }
    }

    @Override
    public List<ArtifactEvent> get(String tenant) throws SQLException {
        List<ArtifactEvent> artifactEvents = new ArrayList<>();
        // There is no ORDER BY, so rows arrive in whatever order the database returns them.
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_EVENTS_TEMP_SQL, tenant)) {
            while (rs.next()) {
                artifactEvents.add(toQueueEvent(rs));
            }
        }
        return artifactEvents;
    }

    @Override
    public boolean hasEventsBeforeSnapshot(RepoTenantId repoTenantId, Instant snapshotTime) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect(HAS_EVENTS_BEFORE_SQL,
                repoTenantId.tenantId(), repoTenantId.repoKey(), snapshotTime.toEpochMilli())) {
            // True if at least one row matched.
            return rs.next();
        }
    }

    /**
     * Maps one row by column name into an event with a blob id but no payload bytes. event_time is
     * converted from epoch milliseconds.
     */
    private ArtifactEvent toQueueEvent(ResultSet rs) throws SQLException {
        return ArtifactEvent.builder()
                .repoTenantId(new RepoTenantId(rs.getString(TENANT_ID), rs.getString(REPO_KEY)))
                .path(rs.getString(PATH))
                .action(rs.getString(EVENT_TYPE))
                .blobId(rs.getLong(BLOB_ID))
                .eventTime(Instant.ofEpochMilli(rs.getLong(EVENT_TIME)))
                .eventId(rs.getLong(EVENT_ID))
                .traceContext(rs.getString(TRACE_CONTEXT))
                .build();
    }
}
