/*
 * Hikari connection pool for the test database that also satisfies FederatedDataSource, so
 * DatabaseContainer can hand it to JdbcHelper and publish its URL and credentials as system
 * properties.
 */
package org.jalrenor.rtfs.dao;

import com.zaxxer.hikari.HikariDataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.db.AppDbProperties;
import org.jalrenor.rtfs.db.FederatedDataSource;

import static org.mockito.Mockito.mock;

@Slf4j
public class TestDataSource extends HikariDataSource implements FederatedDataSource {

    /**
     * Pools connections to the test database with the PostgreSQL driver and the given URL and
     * credentials.
     */
    public TestDataSource(String jdbcUrl, String username, String password) {
        log.debug("Initializing Hikari pooling data source");
        setPoolName("HikariCP Main");
        setDriverClassName("org.postgresql.Driver");
        setPassword(password);
        setUsername(username);
        setJdbcUrl(jdbcUrl);
    }

    /**
     * Each call returns a fresh Mockito mock, so any value read from it is a Mockito default, not
     * a constructor setting.
     */
    @Override
    public AppDbProperties getProperties() {
        return mock(AppDbProperties.class);
    }
}
