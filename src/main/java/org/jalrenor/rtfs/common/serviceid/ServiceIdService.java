package org.jalrenor.rtfs.common.serviceid;

import org.jalrenor.access.common.ServiceId;

/**
 * The id this service joins Access with and names itself by.
 */
public interface ServiceIdService {

    ServiceId getServiceId();

    void setServiceIdIfNeeded(String serviceId);
}
