/*
 * Stand-in for the maker's support library: writes the JVM's system properties and runtime
 * information (memory, processors, uptime, arguments, operating system) to system_info.json of the
 * bundle, with Jackson.
 */
package org.jalrenor.support.common.core.collectors.system.info;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.SystemInfoConfiguration;

@Slf4j
public class SystemInfoCollector {

    /**
     * A failure is logged, and the bundle is made without the system information.
     */
    public void collect(SystemInfoConfiguration configuration, File outputFolder) {
        if (!configuration.enabled()) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        RuntimeMXBean jvm = ManagementFactory.getRuntimeMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("runtime", Map.of(
                "vm", jvm.getVmName() + " " + jvm.getVmVersion() + " (" + jvm.getVmVendor() + ")",
                "availableProcessors", runtime.availableProcessors(),
                "freeMemory", runtime.freeMemory(),
                "totalMemory", runtime.totalMemory(),
                "maxMemory", runtime.maxMemory(),
                "startTime", jvm.getStartTime(),
                "uptimeMillis", jvm.getUptime(),
                "inputArguments", jvm.getInputArguments()));
        info.put("operatingSystem", Map.of(
                "name", os.getName(),
                "version", os.getVersion(),
                "arch", os.getArch(),
                "systemLoadAverage", os.getSystemLoadAverage()));
        info.put("systemProperties", new TreeMap<>(System.getProperties()));
        try {
            new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(new File(outputFolder, "system_info.json"), info);
        } catch (IOException e) {
            log.warn("Failed to collect the system information", e);
        }
    }
}
