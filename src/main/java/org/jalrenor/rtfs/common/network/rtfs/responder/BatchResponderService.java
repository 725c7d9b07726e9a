/*
 * Declares how a received mirror event batch message is processed into a BatchResponse, failing
 * with BatchException.
 */
package org.jalrenor.rtfs.common.network.rtfs.responder;

import org.jalrenor.rtfs.common.exception.BatchException;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;

public interface BatchResponderService {

    BatchResponse processBatch(MirrorEventBatchMessage mirrorEventBatchMessages) throws BatchException;
}
