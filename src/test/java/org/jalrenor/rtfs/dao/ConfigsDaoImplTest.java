/*
 * Runs ConfigsDao against the shared PostgreSQL test database, with the DAO injected from a Spring
 * context built from FederationAppConfiguration and DaoConfigBeans. DatabaseContainer, listed
 * before SpringExtension, prepares the database and sets the jf.rtfs.database system properties in
 * its beforeAll. The tests work on key1, and cleanup deletes it after every test so later create
 * calls do not clash with earlier rows.
 */
package org.jalrenor.rtfs.dao;

import java.sql.SQLException;

import org.jalrenor.rtfs.DaoConfigBeans;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.rtfs.db.dao.ConfigsDao;
import org.jalrenor.rtfs.server.FederationAppConfiguration;
import org.jalrenor.storage.JdbcHelper;
import org.junit.Assert;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;

@ExtendWith({BaseLifecycleTestConfiguration.class, DatabaseContainer.class, SpringExtension.class})
@ContextConfiguration(classes = {FederationAppConfiguration.class, DaoConfigBeans.class})
@EnableTransactionManagement
class ConfigsDaoImplTest {
    @Autowired
    ConfigsDao configsDao;

    @AfterEach
    void cleanup() throws SQLException {
        configsDao.deleteConfig("key1");
    }

    @Test
    void testCreateAndGetConfig() throws SQLException {
        configsDao.createConfig("key1", "value1");
        Assertions.assertEquals("value1", configsDao.getConfig("key1"));
    }

    @Test
    void testUpdateConfig() throws SQLException {
        configsDao.createConfig("key1", "value1");
        configsDao.updateConfig("key1", "value2");
        Assertions.assertEquals("value2", configsDao.getConfig("key1"));
    }

    // A key that was never created reads back as null rather than throwing.
    @Test
    void testNonExistedConfig() throws SQLException {
        Assertions.assertNull(configsDao.getConfig("rr"));
    }

    @Test
    void testInsertExistingConfig() throws SQLException {
        configsDao.createConfig("key1", "value1");
        // Expects the second insert of the same key to fail with SQLException instead of
        // overwriting the first.
        Assert.assertThrows(SQLException.class, () -> configsDao.createConfig("key1", "value1"));
    }

    @Test
    void testErrorInGet() throws SQLException {
        JdbcHelper mockJdbcHelper = mock(JdbcHelper.class);
        // Built by hand around a mock, outside Spring, so the select can be made to fail.
        ConfigsDaoImpl configsDao = new ConfigsDaoImpl(mockJdbcHelper);
        Mockito.when(mockJdbcHelper.executeSelect(any(), any())).thenThrow(new SQLException());
        // getConfig swallows the SQLException and returns null, so null covers both a missing key
        // and a failed read.
        Assertions.assertNull(configsDao.getConfig("aConfig"));
    }
}
