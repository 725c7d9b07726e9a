/*
 * Stand-in for the maker's support library: the bundle's request and status, in a node manifest.
 */
package org.jalrenor.support.rest.model.manifest;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class NodeManifestBundleInfo {
    String id;
    String name;
    String description;
    String created;
    String status;
}
