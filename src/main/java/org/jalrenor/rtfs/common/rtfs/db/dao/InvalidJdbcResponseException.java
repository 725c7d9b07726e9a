package org.jalrenor.rtfs.common.rtfs.db.dao;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

/**
 * Represents any invalid response to JDBC logical action. This could invalid or null response as well
 * as a lot of other use cases.
 */
public class InvalidJdbcResponseException extends ArtifactoryFederationException {

    public InvalidJdbcResponseException(String internalMessage, String publicMessage) {
        super(internalMessage, publicMessage);
    }
}
