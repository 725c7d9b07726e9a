package org.jalrenor.rtfs.common.rtfs.state;

import lombok.Builder;
import lombok.Value;

/**
 * Member counts of a tenant: enabled members per status, and disabled members whatever their
 * status.
 */
@Value
@Builder
public class FederationStates {
    long healthy;
    long fullSyncRunning;
    long errorGeneric;
    long errorOutOfSync;
    long pendingFs;
    long disabled;
}
