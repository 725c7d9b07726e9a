/*
 * Wraps the list of per-event results returned for one processed batch.
 */
package org.jalrenor.rtfs.dto.messages;

import java.util.List;

public record BatchResponse(List<ProcessedBatchEvent> responses) {

}
