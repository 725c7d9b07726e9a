/*
 * Base for status-list messages. It reuses MirrorMessage with a String payload, but overrides the
 * remote URL, payload, local key, remote key and mode getters only to mark them JsonIgnore.
 * Jackson therefore leaves those fields out of the JSON, while localUrl, artifactoryVersion and
 * eventId are still written.
 */
package org.jalrenor.rtfs.dto.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jalrenor.rtfs.dto.member.MirrorMode;

public class AbstractMirrorStatusesMessage extends MirrorMessage<String> {

    @Override
    @JsonIgnore
    public String getRemoteUrl() {
        return super.getRemoteUrl();
    }

    @Override
    @JsonIgnore
    public String getInternal() {
        return super.getInternal();
    }

    @Override
    @JsonIgnore
    public String getLocalKey() {
        return super.getLocalKey();
    }

    @Override
    @JsonIgnore
    public String getRemoteKey() {
        return super.getRemoteKey();
    }

    @Override
    @JsonIgnore
    public MirrorMode getMode() {
        return super.getMode();
    }
}
