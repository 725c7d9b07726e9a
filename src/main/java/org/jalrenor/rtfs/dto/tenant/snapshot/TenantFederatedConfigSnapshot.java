/*
 * Lombok-built snapshot of a tenant's federated configs and the maximum federated repo lag in
 * milliseconds.
 */
package org.jalrenor.rtfs.dto.tenant.snapshot;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
public final class TenantFederatedConfigSnapshot {
    List<FederatedConfigInfo> federatedConfigInfos;
    long maxFederatedRepoLagMs;
}
