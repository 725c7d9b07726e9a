/*
 * Immutable pair of a path and a repoKeyWithTenant, returned by createLocalFullSyncRecord.
 */
package org.jalrenor.rtfs.sync;

public record FullSyncFileRecord (String path, String repoKeyWithTenant){
}
