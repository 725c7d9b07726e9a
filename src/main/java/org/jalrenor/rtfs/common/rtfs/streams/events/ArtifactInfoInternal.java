package org.jalrenor.rtfs.common.rtfs.streams.events;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * What the repository manager tells of an item in an artifact event's blob (JSON): its length,
 * whether it is a file, its checksums and its properties.
 */
@Getter
@Builder
public class ArtifactInfoInternal {
    private final Long length;
    private final boolean file;
    private final Checksums checksum;
    private final List<Property> properties;

    @Getter
    @Builder
    public static class Checksums {
        private final String sha1;
        private final String sha256;
        private final String md5;
    }

    @Getter
    @Builder
    public static class Property {
        private final String key;
        private final String value;
    }
}
