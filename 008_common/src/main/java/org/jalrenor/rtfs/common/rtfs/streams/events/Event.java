package org.jalrenor.rtfs.common.rtfs.streams.events;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
abstract public class Event {
    @Getter
    EventType eventType;
    // not part of equality, only the event type is compared
    @Getter
    @EqualsAndHashCode.Exclude
    Long eventId;
    /**
     * Both shown subclasses return eventId, so the result may be null.
     */
    public abstract Long getId();
}
