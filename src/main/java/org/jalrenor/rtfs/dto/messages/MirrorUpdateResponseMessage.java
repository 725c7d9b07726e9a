/*
 * Response to a mirror update that adds a status code to the raw-typed base message, so its
 * payload is typed as Object.
 */
package org.jalrenor.rtfs.dto.messages;

public class MirrorUpdateResponseMessage extends MirrorMessage {

    private MirrorResponseStatus status;

    public MirrorResponseStatus getStatus() {
        return status;
    }

    public void setStatus(MirrorResponseStatus status) {
        this.status = status;
    }

}
