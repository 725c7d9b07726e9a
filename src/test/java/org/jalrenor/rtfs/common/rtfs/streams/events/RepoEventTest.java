/*
 * Checks how RepoEvent is built. Building with no fields at all fails with a NullPointerException,
 * and a fully built event returns each field it was given. Old members, which the builder leaves
 * unset, start null and can be assigned later through the setter.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RepoEventTest {

    @Test
    void testFieldsFailsOnNull() {
        assertThrows(NullPointerException.class, () -> RepoEvent.builder().build());
    }

    @Test
    void testFields() {
        // Truncated to milliseconds because the modification time is passed as epoch millis, and
        // an untruncated instant would keep sub-millisecond digits and fail the round-trip
        // comparison below.
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        LocalMemberStatus localMemberStatus = LocalMemberStatus.builder().build();
        RepoEvent repoEvent = RepoEvent.builder()
                .repoKey("repo")
                .repoOperation(RepoOperation.delete)
                .config("config")
                .layout("test")
                .modificationTime(now.toEpochMilli())
                .localMemberStatus(localMemberStatus)
                .members(Set.of())
                .build();
        assertEquals("repo", repoEvent.getRepoKey());
        assertEquals("config", repoEvent.getConfig());
        assertEquals("test", repoEvent.getLayout());
        // getModificationTime returns an object rather than a primitive, so longValue() unwraps it
        // before it is turned back into an Instant.
        assertEquals(now, Instant.ofEpochMilli(repoEvent.getModificationTime().longValue()));
        assertEquals(RepoOperation.delete, repoEvent.getRepoOperation());
        assertEquals(localMemberStatus, repoEvent.getLocalMemberStatus());
        assertThat(repoEvent.getMembers()).isEmpty();
        // oldMembers was never given to the builder, so it stays null rather than becoming an
        // empty set.
        assertNull(repoEvent.getOldMembers());
        repoEvent.setOldMembers(new HashSet<>());
        assertNotNull(repoEvent.getOldMembers());
    }
}
