/*
 * Adds an event id to the inherited queue fields; with callSuper set, equality and hashCode
 * include those three fields too.
 */
package org.jalrenor.rtfs.dto.queue;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
@EqualsAndHashCode(callSuper = true)
public class QueuePosition extends QueueInfo {

    /**
     * Boxed, so it can be null when unset.
     */
    private Long eventId;

    public QueuePosition(String remoteUrl, String remoteRepoKey, String repoKey, Long eventId) {
        super(remoteUrl, remoteRepoKey, repoKey);
        this.eventId = eventId;
    }
}
