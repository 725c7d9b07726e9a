/*
 * Pairs each lockable operation with the category and key strings that together identify its lock.
 */
package org.jalrenor.rtfs.common.concurrent;

import lombok.Getter;

@Getter
public enum LockableMethods {
    SHIFT_EVENTS("events-storage", "shift-events-method");
    private final String category;
    private final String key;

    LockableMethods(String category, String key) {
        this.category = category;
        this.key = key;
    }
}
