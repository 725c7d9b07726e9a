/*
 * Maps each event kind to a fixed integer code, and fromCode turns that code back into the
 * constant.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

public enum EventType {
    create(1), update(2), delete(3), props(4);

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int code() { return code; }

    public static EventType fromCode(int code) {
        return switch (code) {
            case 1 -> create;
            case 2 -> update;
            case 3 -> delete;
            case 4 -> props;
            // Codes outside 1 to 4, such as 0 or 5, throw instead of returning null.
            default -> throw new IllegalArgumentException(String.format("Unknown event type code: %d", code));
        };
    }
}
