/*
 * Stand-in for the maker's logging library: which logback file configures which logging context.
 */
package org.jalrenor.common.logging.logback.servlet;

import java.io.File;

public class LoggerConfigInfo {

    private final String contextId;
    private final File logbackConfigFile;

    public LoggerConfigInfo(String contextId, File logbackConfigFile) {
        this.contextId = contextId;
        this.logbackConfigFile = logbackConfigFile;
    }

    public String getContextId() {
        return contextId;
    }

    public File getLogbackConfigFile() {
        return logbackConfigFile;
    }
}
