package org.jalrenor.rtfs.common.rtfs.streams.events;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
abstract public class Event {
    /**
     * The name of an EventType constant, or another marker such as the stream's snapshot marker.
     */
    @Getter
    String action;
    // not part of equality, only the action is compared
    @Getter
    @EqualsAndHashCode.Exclude
    Long eventId;
    /**
     * Both shown subclasses return eventId, so the result may be null.
     */
    public abstract Long getId();
}
