/*
 * Stand-in for the maker's storage library: a HikariCP pool configured from DbProperties. No
 * connection is opened until the first one is asked for.
 */
package org.jalrenor.storage;

import com.zaxxer.hikari.HikariDataSource;

public class HikariJDBCDataSource extends HikariDataSource implements JFrogDataSource {

    public HikariJDBCDataSource(DbProperties properties) {
        setPoolName(properties.getServicePrefix() + "pool");
        setDriverClassName(properties.getDriverClass());
        setJdbcUrl(properties.getConnectionUrl());
        setUsername(properties.getUsername());
        setPassword(properties.getPassword());
        setMaximumPoolSize(properties.getMaxActiveConnections());
        setMinimumIdle(Math.min(properties.getMaxIdleConnections(), properties.getMaxActiveConnections()));
        setValidationTimeout(properties.getIntProperty("validationQueryTimeout", 5000));
        setConnectionTimeout(Long.parseLong(properties.getProperty("connectivityCheckTimeoutMs", "30000")));
    }
}
