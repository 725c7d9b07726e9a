/*
 * Outcome codes for a mirror update, with helpers to test set membership and to tell errors from
 * non-errors.
 */
package org.jalrenor.rtfs.dto.messages;

import com.google.common.annotations.VisibleForTesting;

import java.util.Set;

public enum MirrorResponseStatus {
    ok,
    versionConflict,
    checksumDeployed,
    mirrorNotFound,
    invalidRequest,
    mirrorDisabled;

    /**
     * Identity comparison is enough for enum constants. Calling it with no arguments returns
     * false.
     */
    public boolean in(MirrorResponseStatus... statuses) {
        for (MirrorResponseStatus status : statuses) {
            if (this == status) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null status counts as not an error, and ok and checksumDeployed are also not errors.
     */
    public static boolean isError(MirrorResponseStatus status) {
        return (status != null && getNegativeStatuses().stream().anyMatch(neg -> neg.equals(status)));
    }

    @VisibleForTesting
    static Set<MirrorResponseStatus> getNegativeStatuses() {
        // A new immutable set is built on every call.
        return Set.of(versionConflict, mirrorDisabled, mirrorNotFound, invalidRequest);
    }
}
