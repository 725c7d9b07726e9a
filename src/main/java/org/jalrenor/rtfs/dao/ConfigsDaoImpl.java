/*
 * Stores string settings in a key/value table named configs, reading and writing through the
 * injected JdbcHelper. Each method formats the table name into its SQL template and passes the key
 * and value as bind parameters. Reads swallow SQL errors and return null, while writes pass
 * SQLException on to the caller. Neither write checks whether the key exists, so callers must
 * choose between create and update.
 */
package org.jalrenor.rtfs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.rtfs.db.dao.ConfigsDao;
import org.jalrenor.storage.JdbcHelper;

@Slf4j
@RequiredArgsConstructor
public class ConfigsDaoImpl implements ConfigsDao {

    /**
     * This field accepts any JdbcHelper, and the configuration passes the federated helper.
     */
    private final JdbcHelper federatedJdbcHelper;

    private static final String TABLE_NAME = "configs";

    private static final String CREATE_CONFIG = "INSERT INTO %s\n" +
            "(key, value) VALUES (?, ?)\n";

    private static final String UPDATE_CONFIG = "UPDATE %s\n" +
            "SET value = ? WHERE key = ?\n";

    private static final String GET_CONFIG = "SELECT value FROM %s\n" +
            "WHERE key = ?\n";

    private static final String DELETE_CONFIG = "DELETE FROM %s\n" +
            "WHERE key = ?\n";

    @Override
    public String getConfig(String key) {
        try (
                ResultSet resultSet = federatedJdbcHelper.executeSelect(String.format(GET_CONFIG, TABLE_NAME), key)
        ) {
            // With no row the result is null, the same as on an SQL failure, so callers cannot
            // tell a missing key from an error.
            if (!resultSet.next()) {
                log.trace("Config {} not exists", key);
                return null;
            }
            // If several rows share the key, only the first row's value is read.
            return resultSet.getString("value");
        } catch (SQLException e) {
            log.warn("Failed to get config - {}", e.getMessage());
            // The warning shows only the message, and the full stack trace is logged at debug
            // level.
            log.debug("", e);
            return null;
        }
    }

    @Override
    public void createConfig(String key, String value) throws SQLException {
        federatedJdbcHelper.executeUpdate(String.format(CREATE_CONFIG, TABLE_NAME), key, value);
        log.trace("Successfully added {}={} config to the database", key, value);
    }

    @Override
    public void updateConfig(String key, String value) throws SQLException {
        // The bind order is value then key, matching the placeholders in UPDATE_CONFIG, where SET
        // comes before WHERE.
        federatedJdbcHelper.executeUpdate(String.format(UPDATE_CONFIG, TABLE_NAME), value, key);
        log.trace("Successfully added {}={} config to the database", key, value);
    }

    @Override
    public void deleteConfig(String key) throws SQLException {
        federatedJdbcHelper.executeUpdate(String.format(DELETE_CONFIG, TABLE_NAME), key);

    }
}
