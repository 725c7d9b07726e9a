package org.jalrenor.rtfs.common.network.rtfs.responder;

import java.util.List;

import org.jalrenor.rtfs.common.exception.EventResponseException;
import org.jalrenor.rtfs.common.network.rtfs.request.RepoEventsRequest;
import org.jalrenor.rtfs.common.rtfs.response.RepoFailureResponse;

/**
 * Processes the events another platform sent and returns one failure entry for each repo that
 * failed.
 */
public interface RepoEventsResponderService {

    List<RepoFailureResponse> processEvents(RepoEventsRequest eventsRequest) throws EventResponseException;
}
