/*
 * Stand-in for the maker's storage library: a service's database settings, read from its
 * configuration under "<service prefix>database.".
 */
package org.jalrenor.storage;

import com.jalrenor.sysconf.SysConfig;

import java.util.Locale;

public class DbProperties {

    private final SysConfig sysConfig;
    private final String serviceName;

    /**
     * The data and log directories matter only to embedded databases, which this stand-in does not
     * offer.
     */
    public DbProperties(SysConfig sysConfig, String dataDir, String logDir, String serviceName) {
        this.sysConfig = sysConfig;
        this.serviceName = serviceName;
    }

    public String getServicePrefix() {
        return serviceName + ".";
    }

    protected int getDefaultMaxActiveConnections() {
        return 100;
    }

    protected int getDefaultMaxIdleConnections() {
        return 10;
    }

    public String getProperty(String name, String defaultValue) {
        return sysConfig.get(getServicePrefix() + "database." + name, defaultValue);
    }

    public int getIntProperty(String name, int defaultValue) {
        return Integer.parseInt(getProperty(name, String.valueOf(defaultValue)));
    }

    /**
     * The type is matched ignoring case: "postgresql" and "POSTGRESQL" both name POSTGRESQL.
     */
    public DbType getDbType() {
        return DbType.valueOf(getProperty("type", "").toUpperCase(Locale.ROOT));
    }

    public String getDriverClass() {
        return getProperty("driver", null);
    }

    public String getConnectionUrl() {
        return getProperty("url", null);
    }

    public String getUsername() {
        return getProperty("username", null);
    }

    public String getPassword() {
        return getProperty("password", null);
    }

    public int getMaxActiveConnections() {
        return getIntProperty("maxOpenConnections", getDefaultMaxActiveConnections());
    }

    public int getMaxIdleConnections() {
        return getIntProperty("maxIdleConnections", getDefaultMaxIdleConnections());
    }
}
