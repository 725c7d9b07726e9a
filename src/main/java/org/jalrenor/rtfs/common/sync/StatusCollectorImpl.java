/*
 * Keeps a running count of replicated items and logs progress whenever the count crosses a
 * multiple of 1000, along with the elapsed time.
 */
package org.jalrenor.rtfs.common.sync;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Collects sync status and logs it.
 */
@Getter
@AllArgsConstructor
@Slf4j
public class StatusCollectorImpl {
    private AtomicInteger replicatedItems;
    private String replicationName;
    @Setter
    private Long startTime;
    @Setter
    private Long endTime;

    public void collect(int numberOfUpdates) {
        int numberOfReplicatedItems = replicatedItems.addAndGet(numberOfUpdates);
        // True when this update crossed a thousand boundary. For 990 plus 20 the total is 1010,
        // and 10 - 20 < 0, so it logs. For 500 plus 20 the total is 520, and 520 - 20 = 500, so it
        // does not log.
        if (numberOfReplicatedItems % 1000 - numberOfUpdates < 0) {
            log.info("{}: {} replication has managed to replicate {} items during the last: {} ms",
                    replicationName, replicatedItems, getTotalItems(), getTotalTime(System.currentTimeMillis()));
        }
    }

    @VisibleForTesting
    public long getTotalTime(long currentTime) {
        // With neither time set the result is 0. With only the start set it measures up to
        // currentTime, and with both set it is their difference. An end without a start throws.
        if (startTime == null && endTime == null) {
            return 0;
        } else if (startTime != null && endTime == null) {
            return currentTime - startTime;
        } else if (startTime != null) {
            return endTime - startTime;
        } else {
            throw new IllegalStateException("Start should always updated before end");
        }
    }

    public int getTotalItems() {
        return replicatedItems.get();
    }
}
