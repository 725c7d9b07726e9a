package org.jalrenor.rtfs.common.rtfs.db.dao;

import java.sql.SQLException;

/**
 * One string value per key.
 */
public interface ConfigsDao {
    /**
     * Returns null for a missing key.
     */
    String getConfig(String key);

    void createConfig(String key, String value) throws SQLException;

    void updateConfig(String key, String value) throws SQLException;

    void deleteConfig(String key) throws SQLException;
}
