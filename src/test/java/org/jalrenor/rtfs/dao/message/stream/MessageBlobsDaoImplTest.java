/*
 * Tests, against a database container, how MessageBlobsDaoImpl sets up per-tenant storage for
 * message blobs and inserts into it. Each test builds a new DAO over the container's JdbcHelper.
 * After each test, every message_blobs partition and the blob id sequences are dropped, so a
 * tenant's sequence restarts and its first inserted blob gets id 1. Setup must come before insert,
 * because without it the insert fails on the missing sequence.
 */
package org.jalrenor.rtfs.dao.message.stream;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.rtfs.db.dao.InvalidJdbcResponseException;
import org.jalrenor.rtfs.dao.DatabaseContainer;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith({ BaseLifecycleTestConfiguration.class, DatabaseContainer.class })
class MessageBlobsDaoImplTest {
    private MessageBlobsDaoImpl messageBlobsDao;
    private JdbcHelper jdbcHelper;
    // Filled with a partition table name, e.g. "tenant_message_blobs", to read that partition's
    // rows directly instead of through the DAO.
    private final String SELECT_FROM_PARTITION = "SELECT * FROM %s";

    @BeforeEach
    public void init() {
        jdbcHelper = DatabaseContainer.getJdbcHelper();
        messageBlobsDao = new MessageBlobsDaoImpl(jdbcHelper);
    }

    @Test
    void createPartitionPreRequirements() throws SQLException {
        String tenant = "tenant";
        messageBlobsDao.createPartitionPreRequirements(tenant);
        // For tenant "tenant" the expected objects are partition "tenant_message_blobs", sequence
        // "tenant_message_blob_id_seq" and sub-partition "tenant_1_message_blobs".
        String partitionName = String.format("%s_message_blobs", tenant);
        assertPartitionExists("message_blobs", partitionName);
        assertSequenceExists(tenant);
        assertSubPartitionExists(partitionName, tenant);
    }

    @Test
    void testInsertWithoutPreRequirements() {
        // No partition or sequence exists for "tenant" here, so the insert fails on the per-tenant
        // sequence; the message check ties the failure to that sequence and not to some other SQL
        // error.
        SQLException exception = Assertions.assertThrows(SQLException.class,
                () -> messageBlobsDao.insert("tenant", List.of("test".getBytes())));
        Assertions.assertTrue(exception.getMessage().
                contains("ERROR: relation \"tenant_message_blob_id_seq\" does not exist"));
    }

    @Test
    void testInsert() throws SQLException, InvalidJdbcResponseException {
        String tenant = "tenant";
        messageBlobsDao.createPartitionPreRequirements(tenant);
        String test = "test";
        messageBlobsDao.insert(tenant, List.of(test.getBytes()));
        // Reading the partition table directly checks the stored bytes, tenant id and generated id
        // exactly as they were written.
        try (ResultSet resultSet = jdbcHelper.executeSelect(
                String.format(SELECT_FROM_PARTITION, String.format("%s_message_blobs", tenant)))) {
            while (resultSet.next()) {
                long id = resultSet.getLong("message_blob_id");
                String blob = new String(resultSet.getBytes("message_blob"));
                String tenantId = resultSet.getString("tenant_id");
                Assertions.assertEquals(test, blob);
                Assertions.assertEquals(tenant, tenantId);
                // The sequence was dropped after the previous test, so the single blob takes the
                // sequence's first value, 1.
                Assertions.assertEquals(1, id);
            }
        }
    }

    // Expects exactly one sub-partition under the tenant partition, numbered 1, named
    // "<tenant>_1_message_blobs".
    private void assertSubPartitionExists(String partitionName, String tenantName) throws SQLException {
        List<String> partitioned = DaoTestUtils.getPartitioned(partitionName, jdbcHelper);
        assertThat(partitioned)
                .containsExactly(String.format("%s_%d_%s", tenantName, 1, "message_blobs"));
    }

    private void assertSequenceExists(String tenant) throws SQLException {
        // Looks up sequences by their shared suffix and requires the tenant-prefixed one to be
        // among them; contains also passes if other tenants' sequences exist.
        List<String> sequences = DaoTestUtils.getSequences("message_blob_id_seq", jdbcHelper);
        String fullSeq = String.format("%s_message_blob_id_seq", tenant);
        assertThat(sequences).contains(fullSeq);
    }

    private void assertPartitionExists(String parentTableName, String partitionTableName) throws SQLException {
        List<String> partitionTables = DaoTestUtils.getPartitioned(parentTableName, jdbcHelper);
        // Setting up one tenant must leave exactly one partition under message_blobs.
        Assertions.assertEquals(1, partitionTables.size());
        assertThat(partitionTables).containsExactly(partitionTableName);
    }

    @AfterEach
    public void removePartition() throws SQLException {
        // Dropping partitions and sequences here keeps the next test from finding an existing
        // tenant partition or an advanced sequence.
        DaoTestUtils.dropPartitions("message_blobs", jdbcHelper);
        DaoTestUtils.dropSequence("message_blob_id_seq", jdbcHelper);
    }
}
