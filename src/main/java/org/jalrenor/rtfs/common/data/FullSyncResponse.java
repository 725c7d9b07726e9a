package org.jalrenor.rtfs.common.data;

/**
 * Represents the response after performing full sync operation.
 */
public record FullSyncResponse(String message) {
}
