package org.jalrenor.rtfs.common.data;

import java.util.Collection;

import lombok.Builder;

import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;

/**
 * Represents an {@link ArtifactEvent} request
 */
@Builder
public record EventRequest(String tenant, Collection<ArtifactEvent> artifactEvents) {
}
