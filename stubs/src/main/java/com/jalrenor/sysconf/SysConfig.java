/*
 * Stand-in for the maker's system configuration library. Values come, first match wins, from the
 * system property "jf.<key>", from <home>/var/etc/system.yaml (nested YAML keys joined with dots,
 * read with SnakeYAML), then from the defaults given to the builder. The home directory is the
 * "jf.product.home" system property; a program started without it (the migration tool, whose
 * logging still reads the shipped logback.xml) gets <java.io.tmpdir>/rtfs-home.
 */
package com.jalrenor.sysconf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class SysConfig {

    private static final String HOME_PROPERTY = "jf.product.home";

    private final Map<String, String> values;
    private final Map<String, String> defaults;

    private SysConfig(Map<String, String> values, Map<String, String> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    public static File detectAbsoluteHomeDir() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.isBlank()) {
            return new File(System.getProperty("java.io.tmpdir"), "rtfs-home").getAbsoluteFile();
        }
        return new File(home).getAbsoluteFile();
    }

    public String get(String key, String defaultValue) {
        String value = System.getProperty("jf." + key, values.getOrDefault(key, defaults.get(key)));
        return value != null ? value : defaultValue;
    }

    public String getOrFail(String key) {
        String value = get(key, null);
        if (value == null) {
            throw new MissingKeyException(key);
        }
        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }

    public SysConfigHelper helper() {
        return new SysConfigHelper(this);
    }

    private static void flatten(String prefix, Map<?, ?> yaml, Map<String, String> into) {
        yaml.forEach((key, value) -> {
            String name = prefix + key;
            if (value instanceof Map<?, ?> nested) {
                flatten(name + ".", nested, into);
            } else if (value != null) {
                into.put(name, value.toString());
            }
        });
    }

    public static class Builder {
        private String home;
        private Map<String, String> defaults = Map.of();

        public Builder withHome(String home) {
            this.home = home;
            return this;
        }

        public Builder withDefaults(Map<String, String> defaults) {
            this.defaults = Map.copyOf(defaults);
            return this;
        }

        public SysConfig build() {
            Map<String, String> values = new HashMap<>();
            Path systemYaml = Path.of(home != null ? home : detectAbsoluteHomeDir().getPath(), "var", "etc", "system.yaml");
            if (Files.isRegularFile(systemYaml)) {
                try (InputStream in = Files.newInputStream(systemYaml)) {
                    Object yaml = new Yaml().load(in);
                    if (yaml instanceof Map<?, ?> map) {
                        flatten("", map, values);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException("Unable to read " + systemYaml, e);
                }
            }
            return new SysConfig(values, defaults);
        }
    }
}
