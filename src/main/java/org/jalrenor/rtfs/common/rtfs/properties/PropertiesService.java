/*
 * Declares a lookup of node properties for many node paths in one target repo, failing with
 * PropertiesRequestException.
 */
package org.jalrenor.rtfs.common.rtfs.properties;

import java.util.List;

import org.jalrenor.rtfs.common.exception.PropertiesRequestException;
import org.jalrenor.rtfs.dto.properties.NodePath;
import org.jalrenor.rtfs.dto.properties.Properties;

public interface PropertiesService {
    Properties getNodePropsForPaths(String fsRepoTarget, List<NodePath> nodePaths) throws PropertiesRequestException;
}
