/*
 * Stand-in for the maker's support library: the manifest of one node's part of a support bundle,
 * written as JSON.
 */
package org.jalrenor.support.rest.model.manifest;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class NodeManifest {
    String serviceType;
    String microserviceName;
    String microserviceVersion;
    String serviceId;
    String nodeId;
    NodeManifestBundleInfo bundleInfo;
}
