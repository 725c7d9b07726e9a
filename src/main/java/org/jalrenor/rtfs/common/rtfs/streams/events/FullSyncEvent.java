/*
 * Describes one path in a full sync: its three checksums, length, timestamps, whether it is a
 * file, and a mutable property list. Instances come from the Lombok builder, and equality covers
 * these fields, the property list and the parent's equality.
 */
package org.jalrenor.rtfs.common.rtfs.streams.events;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class FullSyncEvent extends PropagationEvent {
    @NotNull
    private final String sha256;
    @NotNull
    private final String sha1;
    @NotNull
    private final String md5;
    @NotNull
    private final Long length;
    private final Long modified;
    /**
     * These flags are primitives, so a builder that never sets them yields false rather than null.
     */
    private final boolean file;
    private final boolean trustServerChecksums;
    /**
     * This is not a constructor or builder parameter, so every instance, including toBuilder()
     * copies, starts with an empty list. Entries are added through the getter.
     */
    private final List<Property> properties = new ArrayList<>();
    private final Long propsModified;

    /**
     * Property has setters and compares by key and value, so editing an entry changes the owning
     * event's equality and hash.
     */
    @Data
    public static class Property {
        private String key;
        private String value;

        public Property(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    @Builder(toBuilder = true)
    public FullSyncEvent(@NotNull String action, Long eventId, @NotNull String path, @NotNull String sha256,
                         @NotNull String sha1, @NotNull String md5, @NotNull Long length, boolean file, boolean trustServerChecksums,
                         Long modified, Long propsModified) {
        super(path);
        // These inherited fields are not taken by the parent constructor, so they are assigned
        // here after it.
        this.eventId = eventId;
        this.action = action;
        this.sha256 = sha256;
        this.sha1 = sha1;
        this.md5 = md5;
        this.length = length;
        this.file = file;
        this.trustServerChecksums = trustServerChecksums;
        this.propsModified = propsModified;
        this.modified = modified;
    }

    /**
     * The value is null when the builder left eventId unset.
     */
    @Override
    public Long getId() {
        return eventId;
    }
}
