/*
 * Lets logback configuration resolve the service's absolute log directory from the detected home
 * directory, before any service configuration is built.
 */
package org.jalrenor.rtfs.environment;

import ch.qos.logback.core.PropertyDefinerBase;

import com.jalrenor.sysconf.SysConfig;

/**
 * Logback variable definer.
 *
 */
public class AppLogDirPropertyDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        // Default logging dir
        return new AppFileSystemLayout(SysConfig.detectAbsoluteHomeDir().toPath()).getLogDir().toAbsolutePath().toString();
    }
}
