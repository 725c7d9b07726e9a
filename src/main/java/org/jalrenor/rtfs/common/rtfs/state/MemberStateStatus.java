/*
 * Defines the health statuses of a federation member, each with a priority and an optional
 * external counterpart. Internal statuses are reported to users as that counterpart through
 * getExternalStatus. fromMemberQueueState converts the raw queue state of a member into one of
 * these statuses.
 */
package org.jalrenor.rtfs.common.rtfs.state;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public enum MemberStateStatus {

    // Running states
    HEALTHY(1, false, null),
    IMPORT_IN_PROGRESS(2, false, null),
    FULL_SYNC_RUNNING(3, false, null),
    /**
     * Declared after FULL_SYNC_RUNNING because an enum constant cannot name one declared later; it
     * shares priority 3 and is shown to users as FULL_SYNC_RUNNING.
     */
    FULL_SYNC_PREPARING(3, true, FULL_SYNC_RUNNING),

    PENDING_FS(4, false, null),

    // Error states
    ERROR_GENERIC(5, false, null),
    /**
     * Internal variant of ERROR_GENERIC with the same priority 5, so users see ERROR_GENERIC.
     */
    ERROR_INACTIVE(5, true, ERROR_GENERIC),

    ERROR_OUT_OF_SYNC(6, false, null),

    // Member will soon be removed
    FOR_REMOVAL(7, true, ERROR_GENERIC);

    private static final Logger log = LoggerFactory.getLogger(MemberStateStatus.class);
    /**
     * Values are not unique: both full sync states have 3 and both generic error states have 5.
     */
    @Getter
    private final int priority;
    private final boolean isInternal;
    private final MemberStateStatus externalUserStatus;

    // Internal statuses are reported to users as their external counterpart
    public static MemberStateStatus getExternalStatus(MemberStateStatus status) {

        // Example: ERROR_INACTIVE is internal, so ERROR_GENERIC is returned, while HEALTHY is not
        // internal and comes back unchanged.
        if (!status.isInternal) {
            return status;
        }

        if (status.externalUserStatus != null) {
            return status.externalUserStatus;
        } else {
            throw new IllegalArgumentException("Unknown internal status: " + status);
        }
    }

    /**
     * A PENDING_FS queue state maps to ERROR_OUT_OF_SYNC, not to the PENDING_FS status; a null
     * state throws NullPointerException at the switch.
     */
    public static MemberStateStatus fromMemberQueueState(MemberQueueState state) {
        MemberStateStatus status;
        switch (state) {
            case HEALTHY:
                status = HEALTHY;
                break;
            case PENDING_FS:
            case ERROR:
                status = ERROR_OUT_OF_SYNC;
                break;
            case STOPPED:
            case DISABLED_BY_SYSTEM:
                status = ERROR_GENERIC;
                break;
            default:
                log.warn("Unknown member state status: {}, returning {} as default", state, ERROR_GENERIC);
                status = ERROR_GENERIC;
        }
        return status;
    }
}
