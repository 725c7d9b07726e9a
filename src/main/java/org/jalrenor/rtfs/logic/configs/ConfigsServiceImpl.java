/*
 * Reads configuration values by key from the DAO. The typed overload fetches the raw string and
 * then converts it with a function the caller supplies.
 */
package org.jalrenor.rtfs.logic.configs;

import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.jalrenor.rtfs.common.configs.ConfigsService;
import org.jalrenor.rtfs.common.rtfs.db.dao.ConfigsDao;

@AllArgsConstructor
public class ConfigsServiceImpl implements ConfigsService {

    private final ConfigsDao configsDao;

    @Override
    public <T> T getConfig(String key, Function<String, T> objectTranslator) {
        // The translator gets whatever the DAO returns for this key, unchecked.
        return objectTranslator.apply(getConfig(key));
    }

    @Override
    public String getConfig(String key) {
        return configsDao.getConfig(key);
    }
}
