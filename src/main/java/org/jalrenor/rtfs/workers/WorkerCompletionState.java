package org.jalrenor.rtfs.workers;

/**
 * How a worker's run over its stream ended.
 */
public enum WorkerCompletionState {
    /** Every loaded event was sent. */
    SUCCESS,
    ERROR,
    /** Another worker holds the stream now. */
    HIJACKED,
    OUT_OF_SYNC
}
