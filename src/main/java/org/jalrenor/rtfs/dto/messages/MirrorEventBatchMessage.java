/*
 * Carries several event payload strings for one mirror connection in a single message. fillRequest
 * fills the routing fields from connection info and sets the full-sync flag.
 * spawnInternalEventMessages then splits the batch into single-event messages that share those
 * fields.
 */
package org.jalrenor.rtfs.dto.messages;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString
public class MirrorEventBatchMessage extends MirrorMessage<Collection<String>> {
    /**
     * Lombok strips the is prefix for the setter, so it is setFullSyncOriginated. The flag
     * defaults to false.
     */
    private boolean isFullSyncOriginated = false;

    public List<MirrorEventMessage> spawnInternalEventMessages() {
        // Produces one message per string in order. An empty payload gives an empty list, and the
        // list returned by toList cannot be modified.
        return getInternal().stream().map(this::spawnEventMessage).toList();
    }

    /**
     * Copies the routing fields, mode, version and event id, so every spawned message shares the
     * batch's single eventId. The full-sync flag is not carried over.
     */
    private MirrorEventMessage spawnEventMessage(String internal) {
        var eventMessage = new MirrorEventMessage();
        eventMessage.setInternal(internal);
        eventMessage.setLocalKey(getLocalKey());
        eventMessage.setRemoteKey(getRemoteKey());
        eventMessage.setLocalUrl(getLocalUrl());
        eventMessage.setRemoteUrl(getRemoteUrl());
        eventMessage.setMode(getMode());
        eventMessage.setArtifactoryVersion(getArtifactoryVersion());
        eventMessage.setEventId(getEventId());
        return eventMessage;
    }

    /**
     * Sets the payload and routing fields through fillMessage first, then records whether the
     * batch came from a full sync.
     */
    public void fillRequest(MemberConnectionInfo memberConnectionInfo, List<String> messages, boolean isFullSync) {
        super.fillMessage(memberConnectionInfo, messages);
        setFullSyncOriginated(isFullSync);
    }
}
