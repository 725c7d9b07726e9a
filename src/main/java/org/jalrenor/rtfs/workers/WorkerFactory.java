/*
 * Holds the dependencies that every worker shares and combines them with a stream id and a
 * listener into a new Worker. Each call gives a fresh worker that does nothing until started.
 */
package org.jalrenor.rtfs.workers;

import java.time.Clock;

import lombok.RequiredArgsConstructor;

import org.jalrenor.rtfs.StreamService;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;

@RequiredArgsConstructor
public class WorkerFactory {
    private final StreamService streamService;
    private final StreamProcessingStateDao streamProcessingStateDao;
    private final EventProcessor eventProcessor;
    private final Clock clock;

    public Worker createWorker(StreamId streamId, Worker.StateListener stateListener) {
        return new Worker(streamService, streamProcessingStateDao, eventProcessor, stateListener, clock, streamId);
    }
}
