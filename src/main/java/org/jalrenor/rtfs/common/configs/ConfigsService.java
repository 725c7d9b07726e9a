package org.jalrenor.rtfs.common.configs;

import java.util.function.Function;

/**
 * The service's own settings kept in its database, by key.
 */
public interface ConfigsService {

    <T> T getConfig(String key, Function<String, T> objectTranslator);

    String getConfig(String key);
}
