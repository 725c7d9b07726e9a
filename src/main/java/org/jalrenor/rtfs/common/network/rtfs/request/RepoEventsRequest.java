package org.jalrenor.rtfs.common.network.rtfs.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.rtfs.common.rtfs.streams.events.RepoEvent;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RepoEventsRequest {
    /**
     * Stored as given with no copy. It is null after the no-args constructor.
     */
    List<RepoEvent> repoEvents;
    /**
     * The platform URL of the member that sent the events.
     */
    String originUrl;
}
