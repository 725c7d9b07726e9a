/*
 * Stores raw message payloads in message_blobs, one row per blob, with each id drawn from a
 * per-tenant sequence, and returns the generated ids. EventsDaoImpl joins on blob_id =
 * message_blob_id to read these payloads back. The class also creates the sequence, tenant
 * partition and first sub-partition, using the same naming scheme as the events table.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static java.lang.String.format;
import static org.jalrenor.rtfs.dao.utils.DbUtils.createPartition;
import static org.jalrenor.rtfs.dao.utils.DbUtils.createSequence;

import com.google.common.collect.Iterables;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.rtfs.db.dao.InvalidJdbcResponseException;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.dao.utils.DbUtils;
import org.jalrenor.storage.JdbcHelper;

@Slf4j
public class MessageBlobsDaoImpl implements MessageBlobsDao {
    private static final String MESSAGE_BLOB_ID = "message_blob_id";
    private static final String MESSAGE_BLOB = "message_blob";
    private static final String TENANT_ID = "tenant_id";
    /**
     * The %s is filled with the tenant's sequence name when insert runs. NEXTVAL draws a fresh id
     * for each row, and the two ? take the blob and the tenant.
     */
    static final String TABLE_VALUES_PLACEHOLDER = "(NEXTVAL('%s'), ?, ?)";
    private static final String TABLE_COLUMNS = String.format("%s, %s, %s", MESSAGE_BLOB_ID, MESSAGE_BLOB, TENANT_ID);

    public static final String MESSAGE_BLOBS_TABLE_NAME = "message_blobs";

    /**
     * The placeholder text is inserted as a format argument, so its %s survives this format call
     * and is replaced only later in insert.
     */
    public static final String INSERT_MESSAGES_BLOBS = String.format(
            "INSERT INTO %s (%s) VALUES %s returning %s;", MESSAGE_BLOBS_TABLE_NAME, TABLE_COLUMNS,
            TABLE_VALUES_PLACEHOLDER, MESSAGE_BLOB_ID);
    public static final String SEQ_SUFFIX = "message_blob_id_seq";
    /**
     * For tenant "t1", this gives "t1_message_blob_id_seq".
     */
    static final String SEQ_NAME = "%s_message_blob_id_seq";
    public static final String PARTITION_TABLE_NAME = "%s_message_blobs";
    static final String SUB_PARTITION_TABLE_NAME = "%s_%d_%s";
    private final JdbcHelper jdbcHelper;

    private static final long CHUNK_OF_SUB_PARTITION = 1_000_000L;

    public MessageBlobsDaoImpl(JdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public void createPartitionPreRequirements(String tenant) throws SQLException {
        String seqName = format(SEQ_NAME, tenant);
        createSequence(seqName, jdbcHelper);

        String partitionTableName = format(PARTITION_TABLE_NAME, tenant);
        createPartition(tenant, partitionTableName, MESSAGE_BLOBS_TABLE_NAME, MESSAGE_BLOB_ID, jdbcHelper);
        // Creates the first id range, 0 to 1,000,000, named "t1_1_message_blobs" for tenant "t1".
        createSubPartition(tenant, 0, CHUNK_OF_SUB_PARTITION);
    }

    private void createSubPartition(String tenant, long start, long end) throws SQLException {
        long partitionNum = end / CHUNK_OF_SUB_PARTITION;
        String subPartitionName = String.format(SUB_PARTITION_TABLE_NAME, tenant, partitionNum,
                MESSAGE_BLOBS_TABLE_NAME);
        String parentTableName = format(PARTITION_TABLE_NAME, tenant);
        DbUtils.createSubPartition(subPartitionName, parentTableName, start, end, jdbcHelper);
    }

    @Override
    public List<Long> insert(String tenant, Collection<byte[]> blobs) throws SQLException, InvalidJdbcResponseException {
        List<Long> ids = new ArrayList<>(blobs.size());
        String[] columns = {MESSAGE_BLOB_ID};
        String seqName = String.format(SEQ_NAME, tenant);
        // This second format call fills the %s left in the VALUES group with the sequence name.
        String sql = String.format(INSERT_MESSAGES_BLOBS, seqName);

        // Blobs are sent 100 at a time. For example, 250 blobs mean three bulk calls.
        int bulkSize = 100;
        Iterable<List<byte[]>> messageBlobsBulk = Iterables.partition(blobs, bulkSize);

        for (List<byte[]> bulkBlobs : messageBlobsBulk) {
            List<Object[]> listOfMessageBlobs = new ArrayList<>(bulkSize);
            for (byte[] blob : bulkBlobs) {
                // The order, blob then tenant, matches the two ? that follow NEXTVAL.
                listOfMessageBlobs.add(new Object[]{blob, tenant});
            }
            try (ResultSet result = jdbcHelper.executeBulkUpdate(sql, columns, listOfMessageBlobs)) {
                while (result.next()) {
                    // Column 1 is message_blob_id, the only column named in RETURNING. Ids are
                    // appended in the order the result set yields them.
                    ids.add(result.getLong(1));
                }
            }
        }

        // The check runs only after every chunk has been sent, so it reports a shortfall rather
        // than preventing the inserts. For example, 249 ids for 250 blobs gives "Pushed total
        // blobs 249, however, total events are 250".
        if (blobs.size() != ids.size()) {
            // Unable to push entire batch into database
            String errorMessage = format("Pushed total blobs %d, however, total events are %d",
                    ids.size(), blobs.size());
            log.error(errorMessage);
            throw new InvalidJdbcResponseException(errorMessage,
                    "Error encountered during insert messages into database");
        }

        return ids;
    }

    @Override
    public List<String> getPartitions() throws SQLException {
        return DbUtils.getPartitions(jdbcHelper, MESSAGE_BLOBS_TABLE_NAME);
    }
}
