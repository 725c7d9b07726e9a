/*
 * Column and table names shared by the event DAOs, plus comma-joined column lists and a
 * placeholder group used to build SQL for the temporary events table.
 */
package org.jalrenor.rtfs.dao.message.stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class EventsConstantValues {
    public static final String TENANT_ID = "tenant_id";
    public static final String REPO_KEY = "repo_key";
    public static final String PATH = "path";
    public static final String EVENT_TYPE = "event_type";
    public static final String BLOB_ID = "blob_id";
    public static final String MESSAGE_BLOB = "message_blob";
    public static final String EVENT_TIME = "event_time";
    public static final String EVENT_ID = "event_id";
    public static final String TRACE_CONTEXT = "trace_context";

    /**
     * Leaves out event_id and message_blob. The seven names are in the order the insert parameter
     * arrays use.
     */
    static final String EVENTS_TEMP_COLUMNS = String.format(
            "%s, %s, %s, %s, %s, %s, %s", TENANT_ID, REPO_KEY, PATH, EVENT_TYPE, BLOB_ID, EVENT_TIME, TRACE_CONTEXT);
    /**
     * The full events column list is event_id followed by the seven temporary-table columns.
     */
    static final String EVENTS_COLUMNS = String.format("%s, %s", EVENT_ID, EVENTS_TEMP_COLUMNS);

    public static final String EVENTS_TMP_TABLE_NAME = "events_tmp";
    public static final String EVENTS_TABLE_NAME = "events";
    public static final String STREAM_CURSORS_TABLE_NAME = "stream_cursors";

    static final String EVENTS_TEMP_CHUNK_TABLE = "events_tmp_chunk";
    /**
     * Holds seven placeholders, one for each column in EVENTS_TEMP_COLUMNS.
     */
    static final String EVENTS_TEMP_VALUES_PLACEHOLDER =
            "(?, ?, ?, ?, ?, ?, ?)";
}
