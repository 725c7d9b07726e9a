package org.jalrenor.rtfs.common.jpd;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

/**
 * The repository manager did not tell its federated base URL.
 */
public class JpdResolveException extends ArtifactoryFederationException {
    public JpdResolveException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }
}
