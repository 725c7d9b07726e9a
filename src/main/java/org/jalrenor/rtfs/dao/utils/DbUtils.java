package org.jalrenor.rtfs.dao.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.JdbcHelper;

/**
 * Helper for the postgres command like partition, create sequence and others
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DbUtils {
    private static final String CREATE_SEQUENCE = "CREATE SEQUENCE %s START WITH 1;";
    /**
     * Postgres treats FROM as inclusive and TO as exclusive, so start 0 and end 1000 hold keys 0
     * to 999. A range that overlaps a sibling partition fails.
     */
    private static final String CREATE_RANGE_PARTITION = "create table %s partition of %s for values from (%d) to (%d);";
    /**
     * IF NOT EXISTS lets a tenant's partition be created again without error. The new table is
     * itself range-partitioned, so rows need a sub partition before inserts can succeed.
     */
    private static final String CREATE_PARTITION = "CREATE TABLE IF NOT EXISTS %s PARTITION OF %s FOR VALUES in ('%s') partition by range (%s);";
    /**
     * pg_inherits lists only direct children, and relname is matched without a schema.
     */
    private static final String PARTITIONS = "SELECT\n" +
            "    child.relname       AS child\n" +
            "FROM pg_inherits\n" +
            "    JOIN pg_class parent            ON pg_inherits.inhparent = parent.oid\n" +
            "    JOIN pg_class child             ON pg_inherits.inhrelid   = child.oid\n" +
            "WHERE parent.relname=?;";

    /**
     * Create sequence in db
     *
     * @param seqName db sequence name
     */
    public static void createSequence(String seqName, JdbcHelper jdbcHelper) throws SQLException {
        log.info("Creating sequence with name {}", seqName);
        // The name is inserted unquoted, so it must be a valid SQL identifier. Creating an
        // existing sequence throws SQLException.
        String sequenceSql = String.format(CREATE_SEQUENCE, seqName);
        jdbcHelper.executeUpdate(sequenceSql);
    }

    /**
     * Create partition in db
     *
     * @param tenant             tenant name
     * @param partitionTableName partition table name
     * @param parentTableName    table name of partition table
     * @param rangeColumn        range column of the sub partitions
     * @throws SQLException when we have exception during SQL execution
     */
    public static void createPartition(String tenant, String partitionTableName, String parentTableName, String rangeColumn,
                                       JdbcHelper jdbcHelper) throws SQLException {
        // The tenant is written inside single quotes as a value literal, while the other arguments
        // are written as identifiers.
        String createPartitionSql = String.format(CREATE_PARTITION, partitionTableName, parentTableName,
                tenant, rangeColumn);
        log.info("Creating partition for {}", tenant);
        log.trace("Creating partition for {} with sql: {}", tenant, createPartitionSql);
        jdbcHelper.executeUpdate(createPartitionSql);
    }

    /**
     * Create sub partition with range
     *
     * @param subPartitionName sub partition name table
     * @param parentTableName  parent table name for sub partition
     * @param start            range start
     * @param end              range end
     * @param jdbcHelper       sql helper to execute create statement
     * @throws SQLException when got sql exception
     */
    public static void createSubPartition(String subPartitionName, String parentTableName, long start, long end,
                                          JdbcHelper jdbcHelper) throws SQLException {
        String sql = String.format(CREATE_RANGE_PARTITION, subPartitionName, parentTableName, start, end);
        log.info("Creating sub partition for table {} with name {} and range {}-{}", parentTableName,
                subPartitionName, start, end);
        jdbcHelper.executeUpdate(sql);
    }

    /**
     * Returns an empty list when the table has no partitions or does not exist.
     */
    public static List<String> getPartitions(JdbcHelper jdbcHelper, String tableName) throws SQLException {
        List<String> partitionTables = new ArrayList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(PARTITIONS, tableName)) {
            while (resultSet.next()) {
                String partitionName = resultSet.getString("child");
                partitionTables.add(partitionName);
            }
        }
        return partitionTables;
    }
}
