/*
 * Generic envelope shared by the mirror messages. It holds routing fields for both ends, a payload
 * in internal whose type each subclass chooses, the mirror mode, a version string and an event id.
 * fillMessage copies the payload and the connection-side fields in from MemberConnectionInfo.
 * Equals and hashCode cover every field.
 */
package org.jalrenor.rtfs.dto.messages;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;
import org.jalrenor.rtfs.dto.member.MirrorMode;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class MirrorMessage<T> {

    private String localUrl;
    private String remoteUrl;
    private String localKey;
    private String remoteKey;
    private T internal;
    private MirrorMode mode;
    private String artifactoryVersion;
    private Long eventId;

    /**
     * The output includes the URLs, keys, payload and version, but leaves out mode and eventId.
     */
    @Override
    public String toString() {
        return "MirrorMessage{" +
                ", localUrl='" + localUrl + '\'' +
                ", remoteUrl='" + remoteUrl + '\'' +
                ", localKey='" + localKey + '\'' +
                ", remoteKey='" + remoteKey + '\'' +
                ", internal='" + internal + '\'' +
               ", artifactoryVersion='" + artifactoryVersion + '\'' +
                '}';
    }

    /**
     * Fill common fields of message from the connectionInfo
     *
     * @param memberConnectionInfo - MemberConnectionInfo
     * @param message            - the message
     */
    public void fillMessage(MemberConnectionInfo memberConnectionInfo, T message) {
        // Only the payload, keys, URLs and mode are assigned, so artifactoryVersion and eventId
        // keep whatever values they already had.
        setInternal(message);
        setLocalKey(memberConnectionInfo.getLocalRepoKey());
        setLocalUrl(memberConnectionInfo.getLocalUrl());
        setRemoteKey(memberConnectionInfo.getRemoteKey());
        setRemoteUrl(memberConnectionInfo.getRemoteUrl());
        setMode(memberConnectionInfo.getMode());
    }
}
