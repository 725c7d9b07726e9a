/*
 * Reads, writes and deletes per-repository federation configs in the config store behind the
 * access bridge, with one entry per tenant and repo key. Every public method first rejects the
 * reserved tenant id, then builds the key and calls the bridge. The bridge is fetched from the
 * supplier on each call.
 */
package org.jalrenor.rtfs.logic.members;

import java.util.Set;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.rtfs.members.FederationRepoConfig;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;

@AllArgsConstructor
public class MemberManagementServiceImpl implements MemberManagementService {
	private final Supplier<AccessBridge> accessBridgeSupplier;

	@Override
	public void deleteRepoConfig(RepoTenantId repoTenantId) throws MembersManagementException {
		validateConfigReservedKey(repoTenantId.tenantId());
		accessBridgeSupplier.get().deleteConfig(getConfigKey(repoTenantId));
	}

	@Override
	public void setRepoConfig(FederationRepoConfig config) throws MembersManagementException {
		validateConfigReservedKey(config.repoTenantId().tenantId());
		// Writes the whole config object under the key built from its own tenant and repo key.
		accessBridgeSupplier.get().setConfig(getConfigKey(config.repoTenantId()), config, false);
	}

	@Override
	public FederationRepoConfig getRepoConfig(RepoTenantId repoTenantId) throws MembersManagementException {
		validateConfigReservedKey(repoTenantId.tenantId());
		return accessBridgeSupplier.get()
				.getConfig(getConfigKey(repoTenantId), FederationRepoConfig.class)
				.orElseThrow(() -> new MembersManagementException("could not find config for repo: " + repoTenantId, "Error in getting repo config, tenant.repo not exists"));
	}

	@Override
	public Set<Member> getRemoteMembers(RepoTenantId repoTenantId) throws MembersManagementException {
		// Goes through getRepoConfig, so it inherits the reserved-tenant check and the
		// missing-config exception.
		return getRepoConfig(repoTenantId).remoteMembers();
	}

	@Override
	public boolean isRepoConfigExists(RepoTenantId repoTenantId) throws MembersManagementException {
		validateConfigReservedKey(repoTenantId.tenantId());
		return accessBridgeSupplier.get().getConfig(getConfigKey(repoTenantId), FederationRepoConfig.class).isPresent();
	}

	private String getConfigKey(RepoTenantId repoTenantId) {
		// Example: tenant t1 and repo libs give federation.rtfs.t1.libs.configuration.
		return String.format("federation.rtfs.%s.%s.configuration", repoTenantId.tenantId(), repoTenantId.repoKey());
	}

	private void validateConfigReservedKey(String tenantId) throws MembersManagementException {
		// The match is exact and case-sensitive; tenantId must not be null, since equals is called
		// on it.
		if (tenantId.equals("platform_config_reserved")) {
			throw new MembersManagementException("Members Management reserved key violation:platform_config_reserved", "Members Management error: Invalid request");
		}
	}
}
