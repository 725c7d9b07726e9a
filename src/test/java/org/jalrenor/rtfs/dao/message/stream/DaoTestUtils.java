/*
 * Test helpers that inspect and tear down PostgreSQL partitions and sequences through a
 * JdbcHelper. getPartitioned finds a parent table's children in the pg_inherits catalog, and
 * dropPartitions detaches and drops each one. getSequences finds sequences by name suffix for
 * dropSequence to drop. Table and sequence names are spliced into the SQL with String.format, not
 * bound as parameters.
 */
package org.jalrenor.rtfs.dao.message.stream;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jalrenor.storage.JdbcHelper;

import static java.lang.String.format;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DaoTestUtils {

    /**
     * Both %s slots are filled by getSequences: the first with a literal % so the LIKE pattern
     * matches any prefix, the second with the suffix.
     */
    private static final String SELECT_SEQUENCE_NAME = "select sequence_name from information_schema.sequences where sequence_name like '%s%s';";

    /**
     * Returns the names of the tables that inherit from the named parent, which covers its
     * partitions, or an empty list when it has none; the parent is matched by relname alone.
     */
    public static List<String> getPartitioned(String parentTableName, JdbcHelper jdbcHelper) throws SQLException {
        List<String> partitionTables = new ArrayList<>();
        try (ResultSet resultSet =
                     jdbcHelper.executeSelect(format("SELECT\n" +
                                     "    child.relname       AS child\n" +
                                     "FROM pg_inherits\n" +
                                     "    JOIN pg_class parent            ON pg_inherits.inhparent = parent.oid\n" +
                                     "    JOIN pg_class child             ON pg_inherits.inhrelid   = child.oid\n" +
                                     "WHERE parent.relname='%s';",
                             parentTableName))) {
            while (resultSet.next()) {
                String partitionName = resultSet.getString("child");
                partitionTables.add(partitionName);
            }
        }
        return partitionTables;
    }

    public static int countPerPartition(String partition, JdbcHelper jdbcHelper) throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(format("SELECT count(*) from %s", partition))) {
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        }
    }

    public static int messageBlobsCount(JdbcHelper jdbcHelper) throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(format("SELECT count(*) from %s", "message_blobs"))) {
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        }
    }

    /**
     * Each partition is detached before it is dropped. The lambda cannot throw a checked
     * exception, so an SQLException is rethrown as RuntimeException, and the partitions not yet
     * handled are left in place.
     */
    public static void dropPartitions(String parentTableName, JdbcHelper jdbcHelper) throws SQLException {
        List<String> partitioned = getPartitioned(parentTableName, jdbcHelper);
        partitioned.forEach(tableName -> {
            try {
                jdbcHelper.executeUpdate(format("alter table %s DETACH PARTITION %s", parentTableName, tableName));
                jdbcHelper.executeUpdate(format("DROP TABLE %s", tableName));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static void dropSequence(String seqSuffix, JdbcHelper jdbcHelper) throws SQLException {
        List<String> sequences = getSequences(seqSuffix, jdbcHelper);
        sequences.forEach(s -> {
            try {
                jdbcHelper.executeUpdate(format("DROP SEQUENCE %s", s));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static List<String> getSequences(String seqSuffix, JdbcHelper jdbcHelper) throws SQLException {
        List<String> sequences = new ArrayList<>();
        // For example the suffix message_blob_id_seq gives like '%message_blob_id_seq', matching
        // every sequence whose name ends that way; in LIKE, each underscore in the suffix also
        // matches any single character.
        String sql = format(SELECT_SEQUENCE_NAME, "%", seqSuffix);
        try (ResultSet resultSet = jdbcHelper.executeSelect(sql)) {
            while (resultSet.next()) {
                String sequenceName = resultSet.getString("sequence_name");
                sequences.add(sequenceName);
            }
        }
        return sequences;
    }
}
