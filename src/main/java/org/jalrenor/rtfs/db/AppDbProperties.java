/*
 * Supplies the service-specific values to the shared storage DB properties base: data and log
 * directories from the app file-system layout, the "rtfs" name, pool defaults of 100 active and 10
 * idle connections, and the "rtfs." prefix.
 */
package org.jalrenor.rtfs.db;

import com.jalrenor.sysconf.SysConfig;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.environment.AppFileSystemLayout;
import org.jalrenor.storage.DbProperties;

/**
 * DB properties for the service.
 *
 */
@Slf4j
public class AppDbProperties extends DbProperties {

    private static final int DEFAULT_MAX_ACTIVE_CONNECTIONS = 100;
    private static final int DEFAULT_MAX_IDLE_CONNECTIONS = 10;
    private static final String SERVICE_PREFIX = "rtfs.";

    public AppDbProperties(SysConfig config, AppFileSystemLayout layout) {
        // Both directories come from the layout as absolute paths, passed on as strings.
        super(config, layout.getDataDir().toString(), layout.getLogDir().toString(), "rtfs");
    }

    @Override
    protected int getDefaultMaxActiveConnections() {
        return DEFAULT_MAX_ACTIVE_CONNECTIONS;
    }

    @Override
    protected int getDefaultMaxIdleConnections() {
        return DEFAULT_MAX_IDLE_CONNECTIONS;
    }

    @Override
    public String getServicePrefix() {
        return SERVICE_PREFIX;
    }
}
