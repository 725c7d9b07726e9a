/*
 * Gathers log files for a support bundle from a fixed directory. The base collector walks that
 * directory, and the nested matcher accepts a file only when the default matcher accepts it and
 * its whole name fits the federation log pattern.
 */
package org.jalrenor.rtfs.logic.support;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.core.collectors.DefaultFilesMatcher;
import org.jalrenor.support.common.core.collectors.LogsCollector;

public class ArtifactoryFederationLogsCollector extends LogsCollector {

    private final File logsDir;

    public ArtifactoryFederationLogsCollector(Path logsDirPath) {
        this.logsDir = logsDirPath.toFile();
        setFilesMatcher(new ArtifactoryFederationLogsMatcher());
    }

    @Override
    protected File getLogsDirectory() {
        return logsDir;
    }

    private static class ArtifactoryFederationLogsMatcher extends DefaultFilesMatcher {

        /**
         * Matches "artifactory-federation-service.log" and
         * "artifactory-federation-service.log.gz". It does not match
         * "artifactory-federation-service.log.1", because matches() requires the whole name to
         * fit.
         */
        private static final Pattern RTFS_LOG_PATTERN = Pattern.compile("artifactory-federation-.+\\.log(\\.gz)?");

        @Override
        public boolean isMatch(Path filePath, SystemLogsConfiguration configuration) {
            // The base matcher's checks run first, and the name test applies only when they pass.
            return super.isMatch(filePath, configuration) && isFileNameMatches(filePath);
        }

        private boolean isFileNameMatches(Path filePath) {
            String fileName = filePath.getFileName().toString();
            return RTFS_LOG_PATTERN.matcher(fileName).matches();
        }

    }

}
