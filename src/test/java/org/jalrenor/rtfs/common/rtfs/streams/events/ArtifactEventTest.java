/*
 * Checks two behaviours of an ArtifactEvent built through its builder. The blob id can be assigned
 * once, and a second assignment is rejected. Equality ignores a difference in event id but not a
 * difference in repo tenant id.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;

import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.junit.jupiter.api.Test;

class ArtifactEventTest {

    /**
     * A fixed instant shared by every built event, so timestamps never make otherwise identical
     * events differ.
     */
    private static final Instant BASE_TIME = Instant.parse("2023-01-01T12:00:00Z");

    @Test
    void testSetBlobId() {
        ArtifactEvent artifactEvent = ArtifactEvent.builder()
                .repoTenantId(new RepoTenantId("", "test"))
                .path("")
                .blob("".getBytes())
                .eventTime(BASE_TIME)
                .action(EventType.create.name())
                .build();
        // The builder set no blob id here, so this first assignment is accepted.
        artifactEvent.setBlobId(3L);
        assertEquals(3L, artifactEvent.getBlobId());
        // A second call with a different value must throw, so the id cannot be changed once it has
        // been set.
        IllegalStateException illegalStateException = assertThrows(
                IllegalStateException.class, () -> artifactEvent.setBlobId(5L));
        assertEquals("Can't modify field blob id since already set.", illegalStateException.getMessage());
    }


  @Test
  void testEquals() {
    RepoTenantId repoTenantIdA = new RepoTenantId("A", "repo");
    RepoTenantId repoTenantIdB = new RepoTenantId("B", "repo");
    ArtifactEvent artifactEvent1 = ArtifactEvent.builder()
            .repoTenantId(repoTenantIdA)
            .blob("test".getBytes())
            .path("x/b")
            .eventTime(BASE_TIME)
            .action(EventType.create.name())
            .blobId(2L)
            .eventId(1L).build();
    ArtifactEvent artifactEvent2 = ArtifactEvent.builder()
            .repoTenantId(repoTenantIdA)
            .blob("test".getBytes())
            .path("x/b")
            .eventTime(BASE_TIME)
            .action(EventType.create.name())
            .blobId(2L)
            .eventId(2L).build();
    // These two events differ only in event id (1 versus 2), yet they must compare equal.
    assertEquals(artifactEvent2, artifactEvent1);
    ArtifactEvent artifactEvent3 = ArtifactEvent.builder()
            .repoTenantId(repoTenantIdB)
            .blob("test".getBytes())
            .path("x/b")
            .eventTime(BASE_TIME)
            .action(EventType.create.name())
            .blobId(2L)
            .eventId(3L).build();
    // Changing only the first RepoTenantId argument from A to B makes the events unequal, so the
    // tenant id takes part in equality.
    assertNotEquals(artifactEvent3, artifactEvent2);
  }
}
