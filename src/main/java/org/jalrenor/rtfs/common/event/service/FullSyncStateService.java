package org.jalrenor.rtfs.common.event.service;

/**
 * Whether this service runs full syncs at all.
 */
public interface FullSyncStateService {
    boolean isFullSyncEnabled();
}
