/*
 * Each run first releases streams whose assignment went stale, then claims as many streams as
 * there are free worker slots and starts a worker on each. Workers report back through onDone,
 * which frees the slot and the stream's assignment and turns the run's outcome into a member
 * state. The workers map is the shared state: run adds to it and onDone removes from it on the
 * workers' own threads. Streams are handed out only when run is called.
 */
package org.jalrenor.rtfs.workers;

import java.time.Clock;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.rtfs.common.rtfs.state.StateInitiatorService;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;

/**
 * Hands the streams that have events to send to workers, up to MAX_WORKERS at a time, and takes
 * back the streams of workers that were lost. A stream whose worker failed turns its member's
 * state to an error.
 */
@Slf4j
public class DistributorService implements Worker.StateListener {
    /**
     * Cap on workers running at once for this distributor; run fills only the free slots, so 7
     * live workers leave 3 to claim.
     */
    static final int MAX_WORKERS = 10;

    private final WorkerFactory workerFactory;
    private final StreamProcessingStateDao streamProcessingStateDao;
    private final StateInitiatorService stateInitiatorService;
    private final Clock clock;
    /**
     * Live workers by stream, from just before a worker starts until its onDone. It is written by
     * run and by onDone on worker threads, hence the concurrent map.
     */
    private final Map<StreamId, Worker> workers = new ConcurrentHashMap<>();

    public DistributorService(WorkerFactory workerFactory, StreamProcessingStateDao streamProcessingStateDao,
                              StateInitiatorService stateInitiatorService, Clock clock) {
        this.workerFactory = workerFactory;
        this.streamProcessingStateDao = streamProcessingStateDao;
        this.stateInitiatorService = stateInitiatorService;
        this.clock = clock;
    }

    public void run() {
        // The cutoff is twice the batch limit before now, which is two minutes with the one-minute
        // MAX_BATCH_PROCESSING_TIME.
        try {
            // A live worker moves its stream's processed time on at least once a batch.
            streamProcessingStateDao.unassignAbandonedStreams(
                    clock.instant().minus(Worker.MAX_BATCH_PROCESSING_TIME.multipliedBy(2)));
            int slots = MAX_WORKERS - workers.size();
            // With all ten slots taken, nothing is picked, so no stream gets marked assigned
            // without a worker to run it.
            if (slots <= 0) {
                return;
            }
            // Each stream is put in the map before its worker starts. A worker that finishes at
            // once then finds its entry for onDone to remove; putting it after start could leave a
            // stale entry holding a slot.
            for (StreamId streamId : streamProcessingStateDao.pickAndMarkAssigned(slots, clock.instant())) {
                Worker worker = workerFactory.createWorker(streamId, this);
                workers.put(streamId, worker);
                worker.start();
            }
        } catch (Exception e) {
            // Any failure in releasing, picking or starting ends this run after logging. Workers
            // already started stay in the map, and the next call tries again.
            log.error("Failed handing streams to workers: {}", e.getMessage());
            log.debug("Details: ", e);
        }
    }

    /**
     * A live view of the map's keys, not a copy, so it changes as workers start and finish.
     */
    public Collection<StreamId> getWorkerIds() {
        return workers.keySet();
    }

    @Override
    public void onDone(StreamId streamId, WorkerCompletionState completionState) {
        // Runs on the worker's thread. The slot is freed first, so a failing DAO call cannot keep
        // it taken. An unassign failure is only logged, and the member state is still updated.
        workers.remove(streamId);
        try {
            streamProcessingStateDao.markUnassigned(streamId);
        } catch (Exception e) {
            log.error("Failed unassigning stream {}: {}", streamId, e.getMessage());
        }
        // The switch covers every constant, so a new WorkerCompletionState fails to compile until
        // it gets a case. SUCCESS and HIJACKED leave the member state as it is.
        MemberStateStatus status = switch (completionState) {
            case ERROR -> MemberStateStatus.ERROR_GENERIC;
            case OUT_OF_SYNC -> MemberStateStatus.ERROR_OUT_OF_SYNC;
            case SUCCESS, HIJACKED -> null;
        };
        if (status != null) {
            try {
                // The member is built from the stream's remote repo key and remote JPD id, and its
                // state is set under the stream's repoTenantId.
                stateInitiatorService.updateMemberState(streamId.repoTenantId(),
                        new Member(streamId.remoteRepoKey(), streamId.remoteJpdId()), status);
            } catch (Exception e) {
                log.error("Failed setting the state of {} to {}: {}", streamId, status, e.getMessage());
            }
        }
    }
}
