/*
 * Stand-in for the maker's support library: copies the log files that the matcher takes from the
 * logs folder into "logs" of the bundle, with IPv4 addresses masked in plain-text logs when asked.
 * User names are not told apart in free text, so they are left as they are.
 */
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.SystemLogsConfiguration;

@Slf4j
public abstract class LogsCollector {

    private static final Pattern IPV4 = Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");

    private DefaultFilesMatcher filesMatcher = new DefaultFilesMatcher();

    public void setFilesMatcher(DefaultFilesMatcher filesMatcher) {
        this.filesMatcher = filesMatcher;
    }

    protected abstract File getLogsDirectory();

    /**
     * A failure is logged, and the bundle is made without the logs.
     */
    public void collect(SystemLogsConfiguration configuration, File outputFolder) {
        if (!configuration.enabled()) {
            return;
        }
        Path target = outputFolder.toPath().resolve("logs");
        try {
            List<Path> files;
            try (Stream<Path> list = Files.list(getLogsDirectory().toPath())) {
                files = list.filter(file -> filesMatcher.isMatch(file, configuration)).toList();
            }
            Files.createDirectories(target);
            for (Path file : files) {
                copy(file, target.resolve(file.getFileName()), configuration.scrubIps());
            }
        } catch (IOException e) {
            log.warn("Failed to collect the logs of {}", getLogsDirectory(), e);
        }
    }

    private static void copy(Path file, Path target, boolean scrubIps) throws IOException {
        if (scrubIps && !file.toString().endsWith(".gz")) {
            String text = Files.readString(file, StandardCharsets.ISO_8859_1);
            Files.writeString(target, IPV4.matcher(text).replaceAll("x.x.x.x"), StandardCharsets.ISO_8859_1);
        } else {
            Files.copy(file, target);
        }
    }
}
