/*
 * Moves a batch of up to 1000 pending rows from the events_tmp staging table into the events table
 * in its own transaction, then reports which tenant and repository pairs got events.
 * shiftAndDeleteTmpEvents runs four SQL steps in a fixed order. It snapshots the oldest rows into
 * the temporary events_tmp_chunk table, copies them into events, deletes exactly those rows from
 * events_tmp and drops the snapshot. The chunk table is shared by every step, so it must be
 * created first and dropped last.
 */
package org.jalrenor.rtfs.dao.message.stream;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.rtfs.db.dao.ShiftEventsDao;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.storage.JdbcHelper;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
public class ShiftEventsDaoImpl implements ShiftEventsDao {
    /**
     * event_id breaks ties between equal event_time values, so the chunk and its numbering are
     * fixed even when many events share a time.
     */
    static final String ORDER_BY = String.format("%s,%s", "event_time", "event_id");
    /**
     * LIMIT 1000 caps one call: a backlog of 2500 rows takes three calls, moving 1000, 1000 and
     * 500.
     */
    static final String CREATE_TEMP_CHUNK_TABLE = String.format("create temp table %s as select %s from %s " +
                    "order by %s limit 1000;", "events_tmp_chunk", EventsConstantValues.EVENTS_COLUMNS, "events_tmp",
            ORDER_BY);
    /**
     * Each row draws from the sequence named by its own tenant_id, an underscore and the suffix,
     * so numbering runs per tenant.
     */
    static final String NEXT_VAL = String.format("nextval(tenant_id || '_%s')", EventsDaoImpl.SEQ_SUFFIX);
    static final String EVENTS_COLUMN = String.format("%s, %s", NEXT_VAL, EventsConstantValues.EVENTS_TEMP_COLUMNS);
    /**
     * The insert has no column list, so the sequence value followed by the temp columns must match
     * the events column order; the ORDER BY makes numbers rise with event time.
     */
    static final String INSERT_EVENTS_FROM_TEMP_CHUNK_TABLE = String.format("insert into %s select %s from %s order " +
            "by %s returning %s,%s;", "events", EVENTS_COLUMN, "events_tmp_chunk", ORDER_BY,
            "tenant_id",  "repo_key");
    static final String DELETE_EVENTS_FROM_TEMP = String.format("delete from %s where %s in (select %s from %s);",
            "events_tmp", "event_id", String.format("%s.%s", "events_tmp_chunk", "event_id"),
            "events_tmp_chunk");
    private final JdbcHelper jdbcHelper;

    public ShiftEventsDaoImpl(JdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * REQUIRES_NEW isolates the shift from any caller's transaction, and a failure in any step
     * rolls back all of them, so rows are not left copied into events yet still in events_tmp.
     */
    @Transactional(
            propagation = Propagation.REQUIRES_NEW,
            rollbackFor = {SQLException.class, ArtifactoryFederationException.class}
    )
    @Override
    public Set<RepoTenantId> shiftAndDeleteTmpEvents(final NewEventListener listener)
            throws SQLException, ArtifactoryFederationException {

        log.debug("Starting shifting events...");
        moveToTempChunkTable();
        final Set<RepoTenantId> repoIds = insertIntoEvents();
        deleteFromEventsTemp();
        dropTempChunkTable();
        // The listener runs only when at least one event moved, and it runs before this
        // transaction commits.
        if (!repoIds.isEmpty()) {
            listener.onNewEvents(repoIds);
        }

        return repoIds;
    }

    private void moveToTempChunkTable() throws SQLException {
        log.debug("Moving to {}", "events_tmp_chunk");
        this.jdbcHelper.executeUpdate(CREATE_TEMP_CHUNK_TABLE);
    }

    private Set<RepoTenantId> insertIntoEvents() throws SQLException {
        log.debug("Inserting to {}", "events");
        final Set<RepoTenantId> repoTenantIds = new HashSet<>();

        // INSERT ... RETURNING yields one row per inserted event, so it is read through
        // executeSelect.
        try (ResultSet resultSet = jdbcHelper.executeSelect(INSERT_EVENTS_FROM_TEMP_CHUNK_TABLE)) {
            while (resultSet.next()) {
                String repoKey = resultSet.getString("repo_key");
                String tenantId = resultSet.getString("tenant_id");
                log.debug("Insert event from tenant {} and repo {}", tenantId, repoKey);
                // The set drops duplicates: 1000 events from two repositories of one tenant give
                // two entries.
                repoTenantIds.add(new RepoTenantId(tenantId, repoKey));
            }
        }
        return repoTenantIds;
    }

    private void deleteFromEventsTemp() throws SQLException {
        log.debug("Deleting events from {}", "events_tmp");
        // Deleting by the chunk's event_id values removes only the copied rows; rows staged after
        // the chunk was taken wait for the next call.
        this.jdbcHelper.executeUpdate(DELETE_EVENTS_FROM_TEMP);
    }

    private void dropTempChunkTable() throws SQLException {
        log.debug("Dropping table {}", "events_tmp_chunk");
        this.jdbcHelper.executeUpdate(String.format("drop table if exists %s;", "events_tmp_chunk"));
    }
}
