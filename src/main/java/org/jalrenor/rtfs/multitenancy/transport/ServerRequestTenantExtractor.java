/*
 * Makes the tenant named in an incoming request current for the length of its observation. onStart
 * reads the header from the carrier, resolves the id and sets the context, and onStop clears it.
 * The resolved context is also stored in the observation context under the TenantContext class
 * key.
 */
package org.jalrenor.rtfs.multitenancy.transport;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;
import io.micrometer.observation.transport.ReceiverContext;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.rtfs.multitenancy.Constants;
import org.jalrenor.rtfs.multitenancy.TenantContextService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class ServerRequestTenantExtractor<C> implements ObservationHandler<ReceiverContext<C>> {

    private final TenantContextService currentThreadTenant;

    @Override
    public void onStart(@NotNull ReceiverContext<C> context) {
        String tenant = context.getGetter().get(context.getCarrier(), Constants.TENANT_ID_HEADER_NAME);
        // A request without the header is served as the empty tenant, so that id still goes
        // through the registry lookup.
        if (tenant == null) {
            tenant = Constants.EMPTY_TENANT;
        }

        // If the registry cannot resolve the id, this throws TenantNotFoundException, so no
        // context is set or stored.
        TenantContext tenantContext = currentThreadTenant.setCurrentTenant(tenant);
        context.put(TenantContext.class, tenantContext);
    }

    @Override
    public void onStop(@NotNull ReceiverContext<C> context) {
        // Clears unconditionally, so the tenant set in onStart does not stay current after the
        // request.
        currentThreadTenant.clearTenantContext();
    }

    @Override
    public boolean supportsContext(Observation.@NotNull Context context) {
        return context instanceof ReceiverContext;
    }
}
