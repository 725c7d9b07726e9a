package org.jalrenor.rtfs.common.rtfs.streams.events;

import java.util.Arrays;

/**
 * What happened to a federated repository. The code is the operation's number as the repository
 * manager sends it.
 */
public enum RepoOperation {
    create(0),
    update(1),
    delete(2),
    sync(3);

    private final int code;

    RepoOperation(int code) {
        this.code = code;
    }

    public static RepoOperation fromCode(int code) {
        return Arrays.stream(values())
                .filter(operation -> operation.code == code)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown repo operation code: " + code));
    }

    /**
     * Create and sync set the repo's whole configuration as given.
     */
    public static boolean oneOfStraightForwardOperations(RepoOperation operation) {
        return operation == create || operation == sync;
    }
}
