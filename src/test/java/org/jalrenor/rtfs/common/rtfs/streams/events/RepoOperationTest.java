/*
 * Checks RepoOperation in two ways. Numeric codes 0 to 3 map to create, update, delete and sync.
 * Of these four, only create and sync count as straightforward operations.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RepoOperationTest {

    @Test
    void fromCode() {
        assertEquals(RepoOperation.create, RepoOperation.fromCode(0));
        assertEquals(RepoOperation.update, RepoOperation.fromCode(1));
        // sync uses code 3 and delete uses code 2, so the assertions here are not written in code
        // order.
        assertEquals(RepoOperation.sync, RepoOperation.fromCode(3));
        assertEquals(RepoOperation.delete, RepoOperation.fromCode(2));
    }

  @Test
  void oneOfStraightForwardOperations() {
    assertTrue(RepoOperation.oneOfStraightForwardOperations(RepoOperation.create));
    assertTrue(RepoOperation.oneOfStraightForwardOperations(RepoOperation.sync));
    assertFalse(RepoOperation.oneOfStraightForwardOperations(RepoOperation.delete));
    assertFalse(RepoOperation.oneOfStraightForwardOperations(RepoOperation.update));
  }
}
