package org.jalrenor.rtfs.logic.support;

import java.io.InputStream;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;

/**
 * Builds a zipped support bundle for one node of one Artifactory service.
 */
public interface SupportBundleService {
    /**
     * Generates support bundle for Artifactory Federation.
     *
     * @param supportBundleConfig Bundle definition configuration
     * @param artifactoryServiceId Artifactory service ID
     * @param nodeId Node ID
     * @return {@code InputStream} of a zipped file
     * @throws SupportBundleException In case of an error during bundle generation
     */
    InputStream generateBundle(SupportBundleConfig supportBundleConfig, ServiceId artifactoryServiceId, String nodeId)
        throws SupportBundleException;
}
