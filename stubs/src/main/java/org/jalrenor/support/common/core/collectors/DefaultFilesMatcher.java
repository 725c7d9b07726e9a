/*
 * Stand-in for the maker's support library: a log file is taken when it was last modified on one
 * of the configured days.
 */
package org.jalrenor.support.common.core.collectors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;

import org.jalrenor.support.common.config.SystemLogsConfiguration;

public class DefaultFilesMatcher {

    public boolean isMatch(Path filePath, SystemLogsConfiguration configuration) {
        try {
            Instant modified = Files.getLastModifiedTime(filePath).toInstant();
            Instant end = configuration.endDate().toInstant().atZone(ZoneId.systemDefault()).plusDays(1).toInstant();
            return Files.isRegularFile(filePath) && !modified.isBefore(configuration.startDate().toInstant())
                    && modified.isBefore(end);
        } catch (IOException e) {
            return false;
        }
    }
}
