/*
 * Base for configuration classes that read values through a SysConfig. getValue fails on a missing
 * key, while getIntOrDefault falls back to the given default. Subclasses either pass the SysConfig
 * in or assign the protected field after the no-argument constructor.
 */
package org.jalrenor.rtfs.common.env;

import com.jalrenor.sysconf.MissingKeyException;
import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class SystemConfiguration {
    protected SysConfig sysConfig;

    protected SystemConfiguration(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }

    public String getValue(String key) {
        return sysConfig.getOrFail(key);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        try {
            // Both a non-numeric value such as "10.5" or " 5" and a missing key log a warning and
            // return defaultValue.
            return Integer.parseInt(sysConfig.getOrFail(key));
        } catch (NumberFormatException e) {
            log.warn("Invalid {}, using default {}", key, defaultValue);
            return defaultValue;
        } catch (MissingKeyException e) {
            log.warn("Missing key: {} - using default value: {}", key, defaultValue);
            return defaultValue;
        }
    }

    @NotNull
    protected static Path getHomeDir() {
        return SysConfig.detectAbsoluteHomeDir().toPath();
    }
}
