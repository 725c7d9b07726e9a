/*
 * Spring configuration exposing ConfigsService over ConfigsDao. MultiTenantServiceIdService
 * fetches this bean to read "service.id".
 */
package org.jalrenor.rtfs.logic.configs;

import org.jalrenor.rtfs.common.configs.ConfigsService;
import org.jalrenor.rtfs.common.rtfs.db.dao.ConfigsDao;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConfigsConfigBeans {

	@Bean
	public ConfigsService configsService(ConfigsDao configsDao) {
		return new ConfigsServiceImpl(configsDao);
	}
}
