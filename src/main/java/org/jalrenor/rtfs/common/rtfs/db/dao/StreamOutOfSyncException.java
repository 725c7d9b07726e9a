package org.jalrenor.rtfs.common.rtfs.db.dao;

/**
 * A stream's cursor does not match the stored events: the stream was never created, found no
 * events when it was, or its last processed event is gone.
 */
public class StreamOutOfSyncException extends Exception {
    public StreamOutOfSyncException(String message) {
        super(message);
    }
}
