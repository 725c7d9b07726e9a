/*
 * Stand-in for the maker's storage library: database helpers (table lookup, work on one connection).
 */
package org.jalrenor.storage.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DbUtils {

    @FunctionalInterface
    public interface ConnectionWork {
        void doWith(Connection connection) throws SQLException, IOException;
    }

    private DbUtils() {
    }

    /**
     * PostgreSQL, the only type offered, keeps unquoted names in lower case.
     */
    public static boolean tableExists(DatabaseMetaData metaData, DbType dbType, String tableName) throws SQLException {
        try (ResultSet tables = metaData.getTables(null, null, tableName.toLowerCase(Locale.ROOT), new String[]{"TABLE"})) {
            return tables.next();
        }
    }

    /**
     * Runs the work on one connection of the helper's data source, the transactional one if
     * Spring has bound one.
     */
    public static void doStreamWithConnection(JdbcHelper jdbcHelper, ConnectionWork work) throws SQLException, IOException {
        Connection connection = DataSourceUtils.getConnection(jdbcHelper.getDataSource());
        try {
            work.doWith(connection);
        } finally {
            DataSourceUtils.releaseConnection(connection, jdbcHelper.getDataSource());
        }
    }
}
