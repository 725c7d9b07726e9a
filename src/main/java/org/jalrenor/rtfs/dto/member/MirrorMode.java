/*
 * Directions a mirror can run in.
 */
package org.jalrenor.rtfs.dto.member;

public enum  MirrorMode {

    @SuppressWarnings("unused")
    transmitter,

    bidirectional,

    @SuppressWarnings("unused")
    receiver;

    /**
     * Gives the direction as seen from the other end: transmitter and receiver swap, and
     * bidirectional maps to itself.
     */
    public MirrorMode invert() {
        if (this == bidirectional) {
            return bidirectional;
        } else if (this == transmitter) {
            return receiver;
        } else {
            return transmitter;
        }
    }
}
