/*
 * Wires a heavy-query cache into Spring: a service built over the DAO and a lock guard, an advice
 * wrapping that service, and an advisor that receives the advice. The advice bean's factory method
 * hands the new advice to the advisor bean, so the advisor holds its advice once the advice bean
 * exists. An auto-proxy creator, registered only if the context has none, applies advisor beans to
 * other beans.
 */
package org.jalrenor.rtfs;

import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.storage.hqc.HeavyQueryCacheAdvice;
import org.jalrenor.storage.hqc.HeavyQueryCacheAdvisor;
import org.jalrenor.storage.hqc.dao.HeavyQueryCacheDao;
import org.jalrenor.storage.hqc.service.HeavyQueryCacheService;
import org.jalrenor.storage.hqc.service.HeavyQueryCacheServiceImpl;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HeavyQueryConfigBeans {

    @Bean
    public HeavyQueryCacheService heavyQueryCacheService(HeavyQueryCacheDao heavyQueryCacheDao,
            LockService lockService) {
        // The lambda runs getConflictsGuard("hqc") each time the supplier is invoked, not once
        // when this bean is built.
        return new HeavyQueryCacheServiceImpl(heavyQueryCacheDao, () -> lockService.getConflictsGuard("hqc"));
    }

    @Bean
    public HeavyQueryCacheAdvice heavyQueryCacheAdvice(HeavyQueryCacheService heavyQueryCacheService,
            HeavyQueryCacheAdvisor heavyQueryCacheAdvisor) {
        HeavyQueryCacheAdvice heavyQueryCacheAdvice = new HeavyQueryCacheAdvice(heavyQueryCacheService);
        heavyQueryCacheAdvisor.setAdvice(heavyQueryCacheAdvice);
        return heavyQueryCacheAdvice;
    }

    @Bean
    public HeavyQueryCacheAdvisor heavyQueryCacheAdvisor() {
        return new HeavyQueryCacheAdvisor();
    }

    @Bean
    @ConditionalOnMissingBean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        return new DefaultAdvisorAutoProxyCreator();
    }
}
