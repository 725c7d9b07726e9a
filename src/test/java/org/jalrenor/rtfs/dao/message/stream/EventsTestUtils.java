/*
 * Builds ArtifactEvent test data for the DAO tests, using fixed tenant names and a shared base
 * time.
 */
package org.jalrenor.rtfs.dao.message.stream;

import java.time.Instant;

import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventType;

public class EventsTestUtils {

    public static final String TENANT = "tenant";
    /**
     * Evaluates to "tenant2", a second tenant for tests that span tenants.
     */
    static final String TENANT2 = String.format("%s2", TENANT);
    static final Instant BASE_TIME = Instant.parse("2023-01-01T12:00:00Z");

    private EventsTestUtils() {
    }

    /**
     * Returns an unbuilt builder so callers can override fields. The id feeds the event id, blob
     * id, path, trace context and default repo name, so events with different ids differ in all of
     * these.
     */
    public static ArtifactEvent.ArtifactEventBuilder eventBuilder(long id) {
        return ArtifactEvent.builder()
                .eventId(id)
                .action(EventType.create.name())
                .repoTenantId(new RepoTenantId(TENANT, "repo" + id))
                .path("path" + id)
                .eventTime(BASE_TIME)
                .blobId(id)
                .blob("blob1".getBytes())
                .traceContext("trace-" + id);
    }

    static ArtifactEvent createQueueEvent(String repo, String tenant, String path) {
        // Defaults the blob id to 1.
        return createQueueEvent(repo, tenant, path, 1L);
    }

    /**
     * Unlike eventBuilder, this sets no event id and no blob bytes, and all events share one trace
     * context.
     */
    static ArtifactEvent createQueueEvent(String repo, String tenant, String path, long blobId) {
        return ArtifactEvent.builder()
                .action(EventType.create.name())
                .repoTenantId(new RepoTenantId(tenant, repo))
                .path(path)
                .eventTime(BASE_TIME)
                .blobId(blobId)
                .traceContext("some-trace-context")
                .build();
    }
}
