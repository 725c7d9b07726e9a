/*
 * A task body that, unlike Runnable, may throw ArtifactoryFederationException.
 */
package org.jalrenor.rtfs.common.concurrent;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

@FunctionalInterface
public interface LockedRunnable {
    void run() throws ArtifactoryFederationException;
}
