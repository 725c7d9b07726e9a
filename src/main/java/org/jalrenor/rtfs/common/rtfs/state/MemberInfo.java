package org.jalrenor.rtfs.common.rtfs.state;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A member's state as the state list shows it.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MemberInfo {
    private MemberStateStatus aggregatedStatus;
    private boolean lag;
    private boolean disabled;
    private boolean supported;

    /**
     * Keeps the status of higher priority.
     */
    public void setAggregatedStatusIfNeeded(MemberStateStatus status) {
        if (status != null && (aggregatedStatus == null || status.getPriority() > aggregatedStatus.getPriority())) {
            aggregatedStatus = status;
        }
    }
}
