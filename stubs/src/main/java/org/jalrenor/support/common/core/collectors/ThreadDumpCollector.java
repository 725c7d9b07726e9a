/*
 * Stand-in for the maker's support library: takes the configured number of thread dumps with the
 * JDK's HotSpot diagnostic bean, the given milliseconds apart, into "thread_dumps" of the bundle.
 */
package org.jalrenor.support.common.core.collectors;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.ThreadDumpConfiguration;

@Slf4j
public class ThreadDumpCollector {

    /**
     * A failure is logged, and the bundle keeps the dumps taken so far.
     */
    public void collect(ThreadDumpConfiguration configuration, File outputFolder) {
        if (!configuration.enabled()) {
            return;
        }
        Path target = outputFolder.toPath().resolve("thread_dumps").toAbsolutePath();
        HotSpotDiagnosticMXBean diagnostics = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        try {
            Files.createDirectories(target);
            for (int i = 1; i <= configuration.count(); i++) {
                if (i > 1) {
                    Thread.sleep(configuration.interval());
                }
                diagnostics.dumpThreads(target.resolve("thread_dump_" + i + ".txt").toString(),
                        HotSpotDiagnosticMXBean.ThreadDumpFormat.TEXT_PLAIN);
            }
        } catch (IOException e) {
            log.warn("Failed to take thread dumps", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
