/*
 * Contract for turning a key into a local authentication token string.
 */
package org.jalrenor.rtfs.authentication;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

@FunctionalInterface
public interface LocalTokenProvider {
    String getAuthenticationToken(String key) throws ArtifactoryFederationException;
}
