/*
 * Stand-in for the maker's storage library: locks held in the database. A held lock is a row of
 * native_db_locks locked FOR UPDATE by a transaction kept open on its own connection, so the
 * database releases it when the holder commits or its session ends.
 */
package org.jalrenor.storage.concurrency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.HikariJDBCDataSource;

public class NativeDbLocksProvider {

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS native_db_locks (" +
            "category VARCHAR(255) NOT NULL, lock_key VARCHAR(1024) NOT NULL, PRIMARY KEY (category, lock_key))";
    private static final String INSERT_LOCK = "INSERT INTO native_db_locks (category, lock_key) VALUES (?, ?) " +
            "ON CONFLICT DO NOTHING";
    private static final String SELECT_LOCK = "SELECT 1 FROM native_db_locks WHERE category = ? AND lock_key = ? FOR UPDATE";
    private static final String SET_LOCAL = "SELECT set_config(?, ?, true)";
    private static final String LOCK_NOT_AVAILABLE = "55P03";

    private final NativeDbDatasourceConfig config;
    private HikariJDBCDataSource dataSource;

    public NativeDbLocksProvider(NativeDbDatasourceConfig config) {
        this.config = config;
    }

    /**
     * Takes the lock, waiting up to timeoutMs for it (0: no wait). A lease above 0 ends the
     * holder's session, and so frees the lock, once it has done nothing for leaseSeconds.
     *
     * @return the connection that holds the lock, or null if another holder kept it.
     */
    Connection lock(String category, String key, long timeoutMs, int leaseSeconds) throws SQLException {
        Connection connection = getDataSource().getConnection();
        try {
            try (PreparedStatement insert = connection.prepareStatement(INSERT_LOCK)) {
                insert.setString(1, category);
                insert.setString(2, key);
                insert.executeUpdate();
            }
            connection.setAutoCommit(false);
            if (timeoutMs > 0) {
                setLocal(connection, "lock_timeout", timeoutMs + "ms");
            }
            if (leaseSeconds > 0) {
                setLocal(connection, "idle_in_transaction_session_timeout", leaseSeconds + "s");
            }
            try (PreparedStatement select = connection.prepareStatement(timeoutMs > 0 ? SELECT_LOCK : SELECT_LOCK + " NOWAIT")) {
                select.setString(1, category);
                select.setString(2, key);
                select.executeQuery().close();
            }
            return connection;
        } catch (SQLException e) {
            try {
                release(connection);
            } catch (SQLException releaseFailure) {
                e.addSuppressed(releaseFailure);
            }
            if (LOCK_NOT_AVAILABLE.equals(e.getSQLState())) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Ends the lock's transaction and gives the connection back to the pool.
     */
    void release(Connection connection) throws SQLException {
        try {
            if (!connection.getAutoCommit()) {
                connection.rollback();
            }
        } finally {
            connection.close();
        }
    }

    private static void setLocal(Connection connection, String name, String value) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SET_LOCAL)) {
            statement.setString(1, name);
            statement.setString(2, value);
            statement.executeQuery().close();
        }
    }

    private synchronized HikariJDBCDataSource getDataSource() throws SQLException {
        if (dataSource == null) {
            HikariJDBCDataSource pool = new HikariJDBCDataSource(config.dbProperties());
            pool.setPoolName(config.dbProperties().getServicePrefix() + "locks");
            pool.setConnectionTimeout(TimeUnit.SECONDS.toMillis(config.connectionTimeoutSeconds()));
            pool.setMaximumPoolSize((int) config.maxConnections());
            pool.setMinimumIdle(config.minIdleConnections());
            try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute(CREATE_TABLE);
            } catch (SQLException e) {
                pool.close();
                throw e;
            }
            dataSource = pool;
        }
        return dataSource;
    }
}
