/*
 * Federation exception for members-management failures, built with or without a cause.
 */
package org.jalrenor.rtfs.common.exception;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;

public class MembersManagementException extends ArtifactoryFederationException {

    public MembersManagementException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }

    public MembersManagementException(String internalMessage, String publicMessage) {
        super(internalMessage, publicMessage);
    }

    /**
     * The status to answer with: the members' store failed.
     */
    public int getStatus() {
        // Every instance reports 500, whatever message or cause it was built with.
        return 500;
    }
}
