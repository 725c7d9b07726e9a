/*
 * Adds the current tenant id as a header on outgoing requests. Micrometer calls onStart for each
 * sender observation, and the id is written into the carrier through the context's setter under
 * the shared header name.
 */
package org.jalrenor.rtfs.multitenancy.transport;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;
import io.micrometer.observation.transport.SenderContext;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.rtfs.multitenancy.Constants;
import org.jalrenor.rtfs.multitenancy.TenantContextService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class ClientRequestTenantInjector<C> implements ObservationHandler<SenderContext<C>> {

    private final TenantContextService currentThreadTenant;

    @Override
    public void onStart(@NotNull SenderContext<C> context) {
        // The null check applies only to implementations that return null:
        // MultiTenantContextService throws TenantNotFoundException when no tenant is set, and
        // NoopTenantContextService sends the empty-tenant id.
        TenantContext tenantContext = currentThreadTenant.getTenantContext();

        if (tenantContext != null) {
            context.getSetter().set(
                    context.getCarrier(),
                    Constants.TENANT_ID_HEADER_NAME,
                    tenantContext.getId()
            );
        }
    }

    @Override
    public boolean supportsContext(Observation.@NotNull Context context) {
        // Accepts any sender context whatever its carrier type, because the generic type is erased
        // at runtime.
        return context instanceof SenderContext;
    }
}
