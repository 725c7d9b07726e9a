package org.jalrenor.rtfs.common.schedule.jobs.fullsync.exception;

import org.jalrenor.rtfs.common.exception.SyncException;

/**
 * A full sync job run that could not start the syncs of its pending members.
 */
public class FullSyncJobException extends SyncException {

    public FullSyncJobException(String internalMessage, String publicMessage, Throwable cause) {
        super(internalMessage, publicMessage, cause);
    }
}
