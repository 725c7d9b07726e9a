/*
 * Checks that a LocalMemberStatus made with the no-argument constructor starts disabled, with a
 * null value for who changed its status. It also checks that both setters are reflected by the
 * matching getters.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocalMemberStatusTest {
    @Test
    void testLocalMemberStatus() {
        LocalMemberStatus localMemberStatus = new LocalMemberStatus();
        assertNull(localMemberStatus.getStatusChangedByWhom());
        assertFalse(localMemberStatus.isEnabled());
        localMemberStatus.setEnabled(true);
        localMemberStatus.setStatusChangedByWhom("status");
        assertEquals("status", localMemberStatus.getStatusChangedByWhom());
        assertTrue(localMemberStatus.isEnabled());
    }
}
