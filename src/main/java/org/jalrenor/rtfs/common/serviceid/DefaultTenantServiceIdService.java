package org.jalrenor.rtfs.common.serviceid;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.rtfs.common.ConstantValues;

/**
 * Single-tenant service id: unset until first given, then the given id's instance under this
 * service's type, e.g. "jfrt@X" gives "jfrtfs@X". Later ids are ignored.
 */
@Slf4j
public class DefaultTenantServiceIdService implements ServiceIdService {

    private volatile ServiceId serviceId;

    @Override
    public ServiceId getServiceId() {
        return serviceId;
    }

    @Override
    public synchronized void setServiceIdIfNeeded(String serviceId) {
        if (this.serviceId == null) {
            String instanceId = serviceId.substring(serviceId.indexOf('@') + 1);
            this.serviceId = new ServiceId(ConstantValues.SERVICE_ID_PREFIX, instanceId);
            log.info("Service id set to {}", this.serviceId);
        }
    }
}
