/*
 * Looks up the ConfigsService bean from the Spring context the first time the id is read. It
 * parses the "service.id" config with ServiceId.valueOf and stores the result in a volatile field,
 * so other threads see it.
 */
package org.jalrenor.rtfs.common.serviceid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.rtfs.common.configs.ConfigsService;
import org.springframework.context.ApplicationContext;

/**
 * Multi-tenant service id: the "service.id" config, read once on first use and kept.
 */
@Slf4j
@RequiredArgsConstructor
public class MultiTenantServiceIdService implements ServiceIdService {

    private final ApplicationContext applicationContext;
    private volatile ServiceId serviceId;

    @Override
    public ServiceId getServiceId() {
        // The lookup repeats only while the field is null, so a config that yields null is read
        // again on every call.
        if (serviceId == null) {
            serviceId = applicationContext.getBean(ConfigsService.class).getConfig("service.id", ServiceId::valueOf);
        }
        return serviceId;
    }

    /**
     * The configured id always wins.
     */
    @Override
    public void setServiceIdIfNeeded(String serviceId) {
        log.debug("Ignoring service id {}: the configured one is used", serviceId);
    }
}
