package org.jalrenor.rtfs.common.network.rtfs.responder;

import java.util.List;

import org.jalrenor.rtfs.common.network.rtfs.request.RepoEventsRequest;
import org.jalrenor.rtfs.common.rtfs.response.RepoFailureResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;

/**
 * Processes events for a path and returns one failure entry for each repo that failed.
 */
public interface RepoEventsResponderService {

    List<RepoFailureResponse> processEvents(String path, RepoEventsRequest eventsRequest) throws EventsException;
}
