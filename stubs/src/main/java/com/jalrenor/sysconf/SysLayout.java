/*
 * Stand-in for the maker's system configuration library: the directory layout under a product
 * home, <home>/var/{etc,log,data,work}, with a sub-directory per service where the layout has one.
 */
package com.jalrenor.sysconf;

import java.io.File;

public class SysLayout {

    private final File homeDir;
    private final String serviceName;

    public SysLayout(File homeDir, String serviceName) {
        this.homeDir = homeDir;
        this.serviceName = serviceName;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getProductEtc() {
        return new File(homeDir, "var/etc");
    }

    public File getProductLog() {
        return new File(homeDir, "var/log");
    }

    public File getServiceEtc() {
        return new File(getProductEtc(), serviceName);
    }

    public File getServiceData() {
        return new File(homeDir, "var/data/" + serviceName);
    }

    public File getServiceWork() {
        return new File(homeDir, "var/work/" + serviceName);
    }
}
