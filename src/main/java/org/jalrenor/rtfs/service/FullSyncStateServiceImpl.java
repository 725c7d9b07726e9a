/*
 * Reads whether full sync is enabled from the federated.repo.full.sync.enabled system property,
 * defaulting to true when it is unset.
 */
package org.jalrenor.rtfs.service;

import org.jalrenor.rtfs.common.event.service.FullSyncStateService;

public class FullSyncStateServiceImpl implements FullSyncStateService {
    @Override
    public boolean isFullSyncEnabled() {
        String fullSyncEnabled = System.getProperty("federated.repo.full.sync.enabled", "true");
        // Only "true", in any letter case, enables it.
        return Boolean.parseBoolean(fullSyncEnabled);
    }
}
