package org.jalrenor.rtfs.dao;

import com.zaxxer.hikari.HikariDataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.db.AppDbProperties;
import org.jalrenor.rtfs.db.FederatedDataSource;
import org.testcontainers.containers.JdbcDatabaseContainer;

import static org.mockito.Mockito.mock;

@Slf4j
public class TestDataSource extends HikariDataSource implements FederatedDataSource {

    /**
     * Pools connections to the test container using the container's own driver, URL and
     * credentials.
     */
    public TestDataSource(JdbcDatabaseContainer container) {
        log.debug("Initializing Hikari pooling data source");
        setPoolName("HikariCP Main");
        setDriverClassName(container.getDriverClassName());
        setPassword(container.getPassword());
        setUsername(container.getUsername());
        setJdbcUrl(container.getJdbcUrl());
    }

    /**
     * Returns a new mock on every call, so stubbing one returned instance does not affect the next
     * call.
     */
    @Override
    public AppDbProperties getProperties() {
        return mock(AppDbProperties.class);
    }
}
