package org.jalrenor.rtfs.common.rtfs.streams.events;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An event about one path of a repository, sent on to the other members.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class PropagationEvent extends Event {
    final String path;

    protected PropagationEvent(String path) {
        this.path = path;
    }
}
