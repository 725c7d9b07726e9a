/*
 * Writes test fixtures straight into the events, events_tmp, message_blobs and stream_cursors
 * tables with plain SQL, using the DAOs only to create each tenant's prerequisites first. Each
 * insert method creates those prerequisites once per distinct tenant. It then bulk-inserts one
 * blob row and one event row per event, and the event row carries the same blob id. cleanup
 * empties the tables, drops their partitions and drops sequences matched by name suffix.
 */
package org.jalrenor.rtfs.dao.message.stream;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.storage.JdbcHelper;

import static java.lang.String.format;

@AllArgsConstructor
public class EventInserter {

    private static final String INSERT_MESSAGE_BLOBS = "INSERT INTO message_blobs (message_blob_id, message_blob, tenant_id) VALUES (?, ?, ?)";
    /**
     * The %s takes the table name through String.format before the eight placeholders are bound,
     * in the order insertEventRows builds its rows.
     */
    private static final String INSERT_EVENTS_SQL = "INSERT INTO %s " +
            "(event_id, tenant_id, repo_key, path, event_type, blob_id, event_time, trace_context) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String INSERT_STREAM = "INSERT INTO stream_cursors " +
            "(tenant_id, repo_key, remote_jpd_id, remote_repo_key, last_processed_event_id) " +
            "VALUES(?, ?, ?, ?, ?)";

    private final JdbcHelper jdbcHelper;
    private final MessageBlobsDao messageBlobsDao;
    private final EventsDao eventsDao;

    public void insertEvents(Collection<ArtifactEvent> events) throws SQLException {
        // Collecting tenants into a set means each tenant's prerequisites are created once,
        // however many of its events are passed.
        for (String tenant : events.stream().map(artifactEvent -> artifactEvent.getRepoTenantId().tenantId()).collect(Collectors.toSet())) {
            messageBlobsDao.createPartitionPreRequirements(tenant);
            eventsDao.createPreRequirements(tenant);
        }
        insertMessageBlobRows(events);
        // Unquoted, the upper-case name folds to events in PostgreSQL.
        insertEventRows(events, "EVENTS");
    }

    /**
     * Unlike insertEvents, only message blob prerequisites are created here; no EventsDao step
     * runs before the events_tmp rows go in.
     */
    public void insertTmpEvents(Collection<ArtifactEvent> events) throws SQLException {
        for (String tenant : events.stream().map(artifactEvent -> artifactEvent.getRepoTenantId().tenantId()).collect(Collectors.toSet())) {
            messageBlobsDao.createPartitionPreRequirements(tenant);
        }
        insertMessageBlobRows(events);
        insertEventRows(events, "EVENTS_TMP");
    }

    public void insertStream(StreamId streamId, long eventId) throws SQLException {
        jdbcHelper.executeUpdate(INSERT_STREAM,
                streamId.tenantId(),
                streamId.localRepoKey(),
                streamId.remoteJpdId(),
                streamId.remoteRepoKey(),
                eventId);
    }

    /**
     * Rows are deleted first, then the message_blobs and events partitions are detached and
     * dropped, then sequences whose names end in either suffix; events_tmp is not touched here.
     */
    public void cleanup() throws SQLException {
        jdbcHelper.executeUpdate(format("delete from %s", "events"));
        jdbcHelper.executeUpdate(format("delete from %s", "message_blobs"));
        jdbcHelper.executeUpdate(format("delete from %s", "stream_cursors"));

        DaoTestUtils.dropPartitions("message_blobs", jdbcHelper);
        DaoTestUtils.dropPartitions("events", jdbcHelper);

        DaoTestUtils.dropSequence("message_blob_id_seq", jdbcHelper);
        DaoTestUtils.dropSequence(EventsDaoImpl.SEQ_SUFFIX, jdbcHelper);
    }

    private void insertMessageBlobRows(Collection<ArtifactEvent> events) throws SQLException {
        List<Object[]> listOfParams = new ArrayList<>(events.size());
        for (ArtifactEvent event : events) {
            Object[] rowParams = new Object[]{
                    event.getBlobId(),
                    event.getBlob(),
                    event.getRepoTenantId().tenantId()};
            listOfParams.add(rowParams);
        }
        // Each Object[] follows the column order of INSERT_MESSAGE_BLOBS: blob id, blob, tenant.
        jdbcHelper.executeBulkUpdate(INSERT_MESSAGE_BLOBS, listOfParams);
    }

    private void insertEventRows(Collection<ArtifactEvent> events, String table) throws SQLException {
        List<Object[]> listOfParams = new ArrayList<>(events.size());
        for (ArtifactEvent event : events) {
            // Values follow the INSERT_EVENTS_SQL column order, with the event time stored as
            // epoch milliseconds.
            Object[] rowParams = new Object[]{
                    event.getEventId(),
                    event.getRepoTenantId().tenantId(),
                    event.getRepoTenantId().repoKey(),
                    event.getPath(),
                    event.getAction(),
                    event.getBlobId(),
                    event.getEventTime().toEpochMilli(),
                    event.getTraceContext()};
            listOfParams.add(rowParams);
        }
        jdbcHelper.executeBulkUpdate(format(INSERT_EVENTS_SQL, table), listOfParams);
    }
}
