/*
 * Exposes a POST endpoint that reads a JSON SupportBundleConfig and streams back a zip built by
 * SupportBundleService, labeled with this service's id and this node's id.
 */
package org.jalrenor.rtfs.server.web.resources;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.InputStream;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.serviceid.ServiceIdService;
import org.jalrenor.rtfs.logic.support.SupportBundleException;
import org.jalrenor.rtfs.logic.support.SupportBundleService;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.springframework.stereotype.Component;

/**
 * Makes a support bundle of this node. Jersey closes the returned stream once the zip is written
 * out, which deletes the zip.
 */
@Component
@Path("v1/support/bundle")
@RequiredArgsConstructor
public class SupportBundleResource {

    private final SupportBundleService supportBundleService;
    private final ServiceIdService serviceIdService;
    /**
     * The node id for the bundle is taken from here.
     */
    private final BaseConfiguration configuration;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/zip")
    public InputStream generateBundle(SupportBundleConfig supportBundleConfig) throws SupportBundleException {
        // The service id and node id are read on each request, not once when the resource is
        // built.
        return supportBundleService.generateBundle(supportBundleConfig, serviceIdService.getServiceId(),
                configuration.getNodeId());
    }
}
