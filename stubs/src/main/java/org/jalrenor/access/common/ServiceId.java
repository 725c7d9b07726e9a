/*
 * Stand-in for the maker's Access client library: a service identity of the form
 * "<serviceType>@<instanceId>".
 */
package org.jalrenor.access.common;

import java.util.Objects;
import java.util.UUID;

public class ServiceId {

    private final String serviceType;
    private final String instanceId;

    public ServiceId(String serviceType, String instanceId) {
        if (serviceType == null || serviceType.isBlank() || instanceId == null || instanceId.isBlank()) {
            throw new IllegalArgumentException("Service type and instance id are required");
        }
        this.serviceType = serviceType;
        this.instanceId = instanceId;
    }

    public static ServiceId generateUniqueId(String serviceType) {
        return new ServiceId(serviceType, UUID.randomUUID().toString().replace("-", ""));
    }

    public static ServiceId fromFormattedName(String formattedName) {
        int at = formattedName == null ? -1 : formattedName.indexOf('@');
        if (at < 0) {
            throw new IllegalArgumentException("Not a service id: " + formattedName);
        }
        return new ServiceId(formattedName.substring(0, at), formattedName.substring(at + 1));
    }

    public static ServiceId valueOf(String formattedName) {
        return fromFormattedName(formattedName);
    }

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceId other && serviceType.equals(other.serviceType) && instanceId.equals(other.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceType, instanceId);
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
