package org.jalrenor.rtfs.logic.readiness;

import org.jalrenor.rtfs.exceptions.readiness.RtfsReadyException;

/**
 * The method returns nothing. Returning normally means ready, and any failed blocking check
 * surfaces as the exception.
 */
public interface MigrationReadinessService {
    /**
     * Checks if RTFS is ready for migration by connecting to the source Artifactory and RTFS instances.
     * The validation process includes verifying connectivity and ensuring that the configuration is consistent among federated repositories.
     * If any blocking validation step fails, an {@link RtfsReadyException} is thrown with details about the failure.
     *
     * @throws RtfsReadyException if validation fails due to connection issues or configuration issues
     */
    void isReadyForMigration() throws RtfsReadyException;
}
