/*
 * Stand-in for the maker's storage library: the heavy query cache's store, a table of values by
 * cache type and key, each valid until its expiry time. The table is created on first use.
 */
package org.jalrenor.storage.hqc.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;

public class HeavyQueryCacheDao {

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS heavy_query_cache (" +
            "hqc_type VARCHAR(255) NOT NULL, cache_key VARCHAR(1024) NOT NULL, cache_value TEXT, " +
            "expires_at BIGINT NOT NULL, PRIMARY KEY (hqc_type, cache_key))";
    private static final String SELECT_VALUE = "SELECT cache_value FROM heavy_query_cache " +
            "WHERE hqc_type = ? AND cache_key = ? AND expires_at > ?";
    private static final String UPSERT_VALUE = "INSERT INTO heavy_query_cache (hqc_type, cache_key, cache_value, expires_at) " +
            "VALUES (?, ?, ?, ?) ON CONFLICT (hqc_type, cache_key) " +
            "DO UPDATE SET cache_value = EXCLUDED.cache_value, expires_at = EXCLUDED.expires_at";
    private static final String DELETE_VALUE = "DELETE FROM heavy_query_cache WHERE hqc_type = ? AND cache_key = ?";

    private final JdbcHelper jdbcHelper;
    private volatile boolean tableReady;

    /**
     * The SQL is PostgreSQL's, the only type offered.
     */
    public HeavyQueryCacheDao(JdbcHelper jdbcHelper, DbType dbType) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * The value stored under the key, if it has not expired.
     */
    public Optional<String> get(String hqcType, String key) throws SQLException {
        createTableIfMissing();
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_VALUE, hqcType, key, Instant.now().toEpochMilli())) {
            return resultSet.next() ? Optional.ofNullable(resultSet.getString(1)) : Optional.empty();
        }
    }

    public void put(String hqcType, String key, String value, Instant expiresAt) throws SQLException {
        createTableIfMissing();
        jdbcHelper.executeUpdate(UPSERT_VALUE, hqcType, key, value, expiresAt.toEpochMilli());
    }

    public void remove(String hqcType, String key) throws SQLException {
        createTableIfMissing();
        jdbcHelper.executeUpdate(DELETE_VALUE, hqcType, key);
    }

    private void createTableIfMissing() throws SQLException {
        if (!tableReady) {
            jdbcHelper.executeUpdate(CREATE_TABLE);
            tableReady = true;
        }
    }
}
