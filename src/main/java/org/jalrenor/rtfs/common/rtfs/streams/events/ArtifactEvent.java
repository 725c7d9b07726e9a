/*
 * Represents one artifact change as a propagation event. The builder constructor passes the path
 * to the superclass and sets the inherited action and eventId, plus the repository tenant, payload
 * bytes, event time, optional blob id and trace context. After construction, blobId can be set
 * only once, while action, eventId and traceContext can change freely. Equality also includes the
 * superclass's fields.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
public class ArtifactEvent extends PropagationEvent {
    @NotNull
    private final RepoTenantId repoTenantId;
    private final byte[] blob;
    /**
     * Jackson leaves eventTime out of JSON serialization and deserialization.
     */
    @NotNull
    @JsonIgnore
    private final Instant eventTime;
    private Long blobId;
    private String traceContext;

    @Builder
    public ArtifactEvent(@NotNull String action, Long eventId, @NotNull RepoTenantId repoTenantId,
                         byte[] blob, @NotNull String path, @NotNull Instant eventTime, Long blobId,
                         String traceContext) {
        super(path);
        this.eventId = eventId;
        this.action = action;
        this.repoTenantId = repoTenantId;
        this.blob = blob;
        this.eventTime = eventTime;
        this.blobId = blobId;
        this.traceContext = traceContext;
    }

    /**
     * Throws IllegalStateException if blobId already has a value, whether from the builder or an
     * earlier call: building with blobId 7 and then calling setBlobId(8) throws.
     */
    public void setBlobId(long blobId) {
        if (this.blobId != null) {
            throw new IllegalStateException("Can't modify field blob id since already set.");
        }
        this.blobId = blobId;
    }
    /**
     * Returns the eventId inherited from Event, which Event excludes from equality.
     */
    @Override
    public Long getId() {
        return eventId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTraceContext(String traceContext) {
        this.traceContext = traceContext;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
