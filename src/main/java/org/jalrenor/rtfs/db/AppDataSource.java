/*
 * Wraps the pooled JDBC data source from the storage library and keeps the service's DB properties
 * so callers of the federated data-source interface can read them back.
 */
package org.jalrenor.rtfs.db;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.HikariJDBCDataSource;

/**
 * A {@link javax.sql.DataSource} implementation that uses a connection pool.
 *
 */
@Slf4j
public class AppDataSource extends HikariJDBCDataSource implements FederatedDataSource {

    private final AppDbProperties properties;

    public AppDataSource(AppDbProperties dbProperties) {
        super(dbProperties);
        this.properties = dbProperties;
    }

    @Override
    public AppDbProperties getProperties() {
        return properties;
    }
}
