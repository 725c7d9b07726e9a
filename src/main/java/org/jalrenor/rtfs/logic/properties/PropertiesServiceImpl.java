/*
 * Fetches node properties for a list of paths in a repository through the Artifactory bridge. Any
 * PropertiesRequestException is rethrown with a prefixed internal message, while its public
 * message and status code stay the same.
 */
package org.jalrenor.rtfs.logic.properties;

import java.util.List;

import lombok.AllArgsConstructor;

import org.jalrenor.rtfs.common.exception.PropertiesRequestException;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.rtfs.properties.PropertiesService;
import org.jalrenor.rtfs.dto.properties.NodePath;
import org.jalrenor.rtfs.dto.properties.Properties;

@AllArgsConstructor
public class PropertiesServiceImpl implements PropertiesService {

    private ArtifactoryBridge artifactoryBridge;

    @Override
    public Properties getNodePropsForPaths(String repoKey, List<NodePath> repoPath) throws PropertiesRequestException {

        try {
            return artifactoryBridge.getPropertiesForPaths(repoKey, repoPath);
        } catch (PropertiesRequestException e) {
            // The caught exception is not passed on as a cause; only its messages and status carry
            // over.
            throw new PropertiesRequestException("Failed to get properties from artifactory " + e.getInternalMessage(),
                    e.getPublicMessage(), e.getStatusCode());
        }
    }
}
