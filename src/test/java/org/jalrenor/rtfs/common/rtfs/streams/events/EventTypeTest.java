/*
 * Checks the numeric code mapping of EventType. Codes 1 to 4 resolve to create, update, delete and
 * props in that order. Code 0 is rejected with an IllegalArgumentException whose message includes
 * the code.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EventTypeTest {
    @Test
    void fromCodeIllegalCode() {
        IllegalArgumentException illegalArgumentException = assertThrows(
                IllegalArgumentException.class, () -> EventType.fromCode(0)
        );
        assertEquals("Unknown event type code: 0", illegalArgumentException.getMessage());
    }

    @Test
    void fromCodeToEvent() {
        assertEquals(EventType.create, EventType.fromCode(1));
        assertEquals(EventType.update, EventType.fromCode(2));
        assertEquals(EventType.delete, EventType.fromCode(3));
        assertEquals(EventType.props, EventType.fromCode(4));
    }
}
