/*
 * Declares an operation that acts on a collection of repository events and returns failure
 * responses grouped under string keys.
 */
package org.jalrenor.rtfs.logic.events;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jalrenor.rtfs.common.rtfs.response.RepoFailureResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.RepoEvent;

public interface RepoEventsInitiatorService {

    Map<String, List<RepoFailureResponse>> actOnRepoEvents(Collection<RepoEvent> events);
}
