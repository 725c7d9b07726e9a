/*
 * Test listener that lets a test block until a worker reports completion and then assert the
 * reported state. onDone and waitForCompletion synchronize on the same instance.
 */
package org.jalrenor.rtfs.workers;

import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.junit.jupiter.api.Assertions;

public class WorkerAwaiter implements Worker.StateListener{
    private WorkerCompletionState completionState = null;

    @Override
    public synchronized void onDone(StreamId streamId, WorkerCompletionState completionState) {
        this.completionState = completionState;
        notifyAll();
    }

    public synchronized void waitForCompletion(WorkerCompletionState expectedState) throws InterruptedException {
        // The loop guards against spurious wakeups, and it returns at once if onDone already ran.
        while (completionState == null) {
            wait();
        }
        Assertions.assertEquals(expectedState, completionState);
    }
}
