package org.jalrenor.rtfs.sync.visitor;

import java.util.List;

import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.rtfs.response.LocalGeneratedModel;

public class LocalGeneratedServiceImpl implements LocalGeneratedService {

    private final ArtifactoryBridge artifactoryBridge;

    public LocalGeneratedServiceImpl(ArtifactoryBridge artifactoryBridge) {
        this.artifactoryBridge = artifactoryBridge;
    }

    /**
     * Filtering the given paths for the currently active replication (source repo key)
     *
     * @param repoKey      To filter paths for
     * @param fullPathList to filter
     * @return Filtered full path list
     * @throws SyncNetworkException When failed to communicate with destination Artifactory
     */
    @Override
    public List<String> filterLocalGenerated(String repoKey, List<String> fullPathList) throws SyncNetworkException {
        // Sends the repo key and all paths in one request and returns the bridge's path list
        // unchanged.
        LocalGeneratedModel localGeneratedModel = new LocalGeneratedModel(repoKey, fullPathList);
        LocalGeneratedModel filteredLocalGenerated = artifactoryBridge.filterLocalGenerated(localGeneratedModel);
        return filteredLocalGenerated.paths();
    }
}
