/*
 * Declares how a Batch of events is propagated to one member connection, either with a plain call
 * or reactively through a Mono.
 */
package org.jalrenor.rtfs.common.rtfs.batch;

import org.jalrenor.rtfs.common.exception.MemberPropagationException;
import org.jalrenor.rtfs.common.sync.StatusCollectorImpl;
import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;
import org.jalrenor.rtfs.dto.messages.BatchResponse;

import reactor.core.publisher.Mono;

public interface BatchInitiatorService {
    void propagateLast(MemberConnectionInfo connection, StatusCollectorImpl statusCollector, Batch batch);

    int propagateFullSyncBatch(MemberConnectionInfo connection, Batch failureBatch, long sequence);

    /**
     * Reports a failed propagation by throwing MemberPropagationException; none of the other
     * methods declares a checked exception.
     */
    void propagateBatch(MemberConnectionInfo connection, boolean last, Batch batch) throws MemberPropagationException;

    Mono<BatchResponse> propagateBatchReactive(MemberConnectionInfo connection, Batch batch);
}
