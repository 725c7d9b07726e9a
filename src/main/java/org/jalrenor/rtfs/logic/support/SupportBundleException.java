/*
 * Base exception for support bundle failures. It passes separate internal and public messages to
 * ArtifactoryFederationException, with or without a cause.
 */
package org.jalrenor.rtfs.logic.support;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class SupportBundleException extends ArtifactoryFederationException {

    public SupportBundleException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }

    public SupportBundleException(String internalMessage, String publicMessage) {
        super(internalMessage, publicMessage);
    }
}
