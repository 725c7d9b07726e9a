/*
 * Checks that Batch.addEvent keys each event by a NodePath built from its path, for both
 * FullSyncEvent and ArtifactEvent. A bare name like "bla" gets folder ".". A path like "a/b/c"
 * splits into folder "a/b" and name "c".
 */
package org.jalrenor.rtfs.common.rtfs.batch;

import org.jalrenor.rtfs.common.rtfs.streams.events.ArtifactEvent;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventType;
import org.jalrenor.rtfs.common.rtfs.streams.events.FullSyncEvent;
import org.jalrenor.rtfs.dto.properties.NodePath;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class BatchTest {
    @Test
    void addFullSyncEvent() {
        Batch batch = new Batch();
        batch.addEvent(FullSyncEvent.builder().path("bla").action(EventType.create.name()).build());
        Assertions.assertEquals(1, batch.getEvents().size());
        // "bla" has no slash, so its folder part is "." and its name is "bla".
        Assertions.assertTrue(batch.getEvents().containsKey(new NodePath(".", "bla")));
    }

    @Test
    void addArtifactEvent() {
        Batch batch = new Batch();
        // ArtifactEvent goes through the same keying as FullSyncEvent, so the expected key is
        // identical.
        batch.addEvent(ArtifactEvent.builder().path("bla").action(EventType.create.name()).build());
        Assertions.assertEquals(1, batch.getEvents().size());
        Assertions.assertTrue(batch.getEvents().containsKey(new NodePath(".", "bla")));
    }

    @Test
    void addEventsOfOneFolder() {
        Batch batch = new Batch();
        // Two files of one folder are two keys, so neither event replaces the other.
        batch.addEvent(ArtifactEvent.builder().path("a/b/c").action(EventType.create.name()).build());
        batch.addEvent(ArtifactEvent.builder().path("a/b/d").action(EventType.create.name()).build());
        Assertions.assertEquals(2, batch.getEvents().size());
        // The last segment becomes the name and the rest the folder: "a/b/c" gives ("a/b", "c").
        Assertions.assertTrue(batch.getEvents().containsKey(new NodePath("a/b", "c")));
    }
}
