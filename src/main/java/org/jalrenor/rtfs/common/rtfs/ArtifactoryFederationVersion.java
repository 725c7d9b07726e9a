package org.jalrenor.rtfs.common.rtfs;

/**
 * The service's version and build revision, as read at start from system-build.properties.
 */
public interface ArtifactoryFederationVersion {

    String getVersion();

    String getRevision();
}
